/*
 * Reads and writes Candidate as a JSON object whose only known key is "content", delegating the
 * nested value to a ContentResponse adapter supplied by the Moshi instance. fromJson walks every
 * key, keeps "content" and skips all others. If the key is absent, the result is a Candidate with
 * null content. toJson refuses a null Candidate itself and leaves null handling to a nullSafe
 * wrapper.
 */
package com.example.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException

public class CandidateJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Candidate>() {
  /**
   * selectName returns index 0 for "content" and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("content")

  private val nullableContentResponseAdapter: JsonAdapter<ContentResponse?> =
      moshi.adapter(ContentResponse::class.java, emptySet(), "content")

  public override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("Candidate").append(')')
    }

  @Throws(IOException::class)
  public override fun fromJson(reader: JsonReader): Candidate {
    var content: ContentResponse? = null
    reader.beginObject()
      while (reader.hasNext()) {
        when (reader.selectName(options)) {
            // If "content" appears twice, the later value overwrites the earlier one. An explicit
            // JSON null is accepted.
            0 -> content = nullableContentResponseAdapter.fromJson(reader)
            -1 -> {
              // Unknown name, skip it.
              reader.skipName()
              reader.skipValue()
            }
        }
      }
    reader.endObject()
    return Candidate(
        content = content,
      )
  }

  @Throws(IOException::class)
  public override fun toJson(writer: JsonWriter, value_: Candidate?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // A null content drops the key unless the writer serializes nulls.
    writer.name("content")
    nullableContentResponseAdapter.toJson(writer, value_.content)
    writer.endObject()
  }
}
