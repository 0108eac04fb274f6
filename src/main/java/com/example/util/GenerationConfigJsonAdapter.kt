/*
 * Converts GenerationConfig to and from JSON, passing the string and schema fields to adapters
 * from Moshi. fromJson records in a bitmask which of the two optional fields appeared, and uses
 * the plain constructor only when both did. Otherwise it passes the mask to a cached
 * default-argument constructor, so that absent fields take their declared defaults.
 */
package com.example.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class GenerationConfigJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GenerationConfig>() {
  private val options: JsonReader.Options = JsonReader.Options.of("responseMimeType",
      "responseSchema")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "responseMimeType")

  private val nullableResponseSchemaAdapter: JsonAdapter<ResponseSchema?> =
      moshi.adapter(ResponseSchema::class.java, emptySet(), "responseSchema")

  @Volatile
  private var constructorRef: Constructor<GenerationConfig>? = null

  override fun toString(): String = "GeneratedJsonAdapter(" + "GenerationConfig" + ")"

  override fun fromJson(reader: JsonReader): GenerationConfig {
    var responseMimeType: String? = null
    var responseSchema: ResponseSchema? = null
    // Bit 0 tracks responseMimeType and bit 1 tracks responseSchema. A cleared bit means the key
    // was read, even if its value was JSON null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          responseMimeType = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          responseSchema = nullableResponseSchemaAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc has bits 0 and 1 cleared, so both fields were present.
    return if (mask0 == 0xfffffffc.toInt()) {
      GenerationConfig(
        responseMimeType = responseMimeType,
        responseSchema = responseSchema
      )
    } else {
      // E.g. {"responseMimeType":"application/json"} leaves mask0 at 0xfffffffe. Bit 1 is still
      // set, so responseSchema takes its default of null.
      val localConstructor: Constructor<GenerationConfig> = this.constructorRef ?:
          GenerationConfig::class.java.getDeclaredConstructor(String::class.java,
          ResponseSchema::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
              .also { this.constructorRef = it }
      // The trailing null fills the marker parameter that sets this constructor apart from the
      // plain one.
      localConstructor.newInstance(
          responseMimeType,
          responseSchema,
          mask0,
          null
      )
    }
  }

  /**
   * Null input throws; both names are always written, in declaration order.
   */
  override fun toJson(writer: JsonWriter, value_: GenerationConfig?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("responseMimeType")
    nullableStringAdapter.toJson(writer, value_.responseMimeType)
    writer.name("responseSchema")
    nullableResponseSchemaAdapter.toJson(writer, value_.responseSchema)
    writer.endObject()
  }
}
