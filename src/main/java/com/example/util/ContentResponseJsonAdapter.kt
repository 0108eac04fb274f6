/*
 * Reads and writes ContentResponse, whose "parts" key holds an optional list of PartResponse
 * decoded through a list adapter from Moshi. Unlike the Content adapter, this one raises no error
 * when "parts" is null or missing; both cases produce a ContentResponse with null parts. Unknown
 * keys are skipped. toJson rejects a null ContentResponse and writes the list, or null, under
 * "parts".
 */
package com.example.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException

public class ContentResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ContentResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("parts")

  /**
   * The nullable element type lets the adapter return null for a JSON null without failing.
   */
  private val nullableListOfPartResponseAdapter: JsonAdapter<List<PartResponse>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, PartResponse::class.java), emptySet(),
      "parts")

  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("ContentResponse").append(')')
    }

  @Throws(IOException::class)
  public override fun fromJson(reader: JsonReader): ContentResponse {
    var parts: List<PartResponse>? = null
    reader.beginObject()
      while (reader.hasNext()) {
        when (reader.selectName(options)) {
            // If "parts" appears twice, the later value wins.
            0 -> parts = nullableListOfPartResponseAdapter.fromJson(reader)
            -1 -> {
              // Unknown name, skip it.
              reader.skipName()
              reader.skipValue()
            }
        }
      }
    reader.endObject()
    return ContentResponse(
        parts = parts,
      )
  }

  @Throws(IOException::class)
  public override fun toJson(writer: JsonWriter, value_: ContentResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // A null parts list drops the key unless the writer serializes nulls.
    writer.name("parts")
    nullableListOfPartResponseAdapter.toJson(writer, value_.parts)
    writer.endObject()
  }
}
