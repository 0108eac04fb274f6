/*
 * Reads and writes Content, an object whose "parts" key must hold a non-null list of Part, decoded
 * through a List<Part> adapter obtained from Moshi. fromJson skips unknown keys and fails in two
 * distinct ways: an explicit null raises unexpectedNull at once, while a key that never appears
 * raises missingProperty at the end. As a result, any Content it returns has a list. toJson writes
 * that list under "parts".
 */
package com.example.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.io.IOException

public class ContentJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Content>() {
  private val options: JsonReader.Options = JsonReader.Options.of("parts")

  /**
   * The parameterized type List<Part> makes Moshi pick an adapter for the element type rather than
   * a raw list.
   */
  private val listOfPartAdapter: JsonAdapter<List<Part>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Part::class.java), emptySet(), "parts")

  public override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("Content").append(')')
    }

  @Throws(IOException::class)
  public override fun fromJson(reader: JsonReader): Content {
    var parts: List<Part>? = null
    reader.beginObject()
      while (reader.hasNext()) {
        when (reader.selectName(options)) {
            0 -> {
              parts = listOfPartAdapter.fromJson(reader)
              // A null here means the JSON held a literal null, for example {"parts": null}. The
              // error reports the reader's current path.
              if (parts == null) {
                throw Util.unexpectedNull("parts", "parts", reader)
              }
            }
            -1 -> {
              // Unknown name, skip it.
              reader.skipName()
              reader.skipValue()
            }
        }
      }
    reader.endObject()
    return Content(
        parts = parts ?: throw Util.missingProperty("parts", "parts", reader),
      )
  }

  @Throws(IOException::class)
  public override fun toJson(writer: JsonWriter, value_: Content?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("parts")
    listOfPartAdapter.toJson(writer, value_.parts)
    writer.endObject()
  }
}
