/*
 * Reads and writes PartResponse as a JSON object whose only recognized key is text, using a string
 * adapter that Moshi supplies once in the constructor. Reading accepts the key in any position and
 * skips unknown keys. It leaves text null when the key is absent or null. Writing always emits the
 * text key and throws on a null PartResponse.
 */
package com.example.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PartResponseJsonAdapter : JsonAdapter<PartResponse> {
  private val options: JsonReader.Options = JsonReader.Options.of("text")
  private val nullableStringAdapter: JsonAdapter<String?>

  constructor(moshi: Moshi) {
    nullableStringAdapter = moshi.adapter(String::class.java, emptySet(), "text")

  }

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("PartResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): PartResponse {
    var text: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Index 0 is the position of "text" in options, so a match reads the value as a nullable
        // string.
        0 -> text = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes a whole value, nested objects and arrays included, so the loop
          // resumes at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return PartResponse(
        text = text
    )
  }

  override fun toJson(writer: JsonWriter, value_: PartResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("text")
    nullableStringAdapter.toJson(writer, value_.text)
    writer.endObject()
  }
}
