/*
 * Converts GeminiRequest to and from JSON by passing each field to a nested adapter from Moshi.
 * Reading matches names by index, records in a bitmask which optional fields appeared, then builds
 * the object either directly or through Kotlin's default-argument constructor. Writing emits the
 * three fields in a fixed order.
 */
package com.example.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class GeminiRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GeminiRequest>() {
  /**
   * The order here fixes the indexes that selectName returns: 0 for contents, 1 for
   * systemInstruction and 2 for generationConfig. An unknown name gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("contents",
      "systemInstruction", "generationConfig")

  private val listOfContentAdapter: JsonAdapter<List<Content>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Content::class.java),
      emptySet(), "contents")

  private val nullableSystemInstructionAdapter: JsonAdapter<SystemInstruction?> =
      moshi.adapter(SystemInstruction::class.java, emptySet(), "systemInstruction")

  private val nullableGenerationConfigAdapter: JsonAdapter<GenerationConfig?> =
      moshi.adapter(GenerationConfig::class.java, emptySet(), "generationConfig")

  @Volatile
  private var constructorRef: Constructor<GeminiRequest>? = null

  override fun toString(): String = "GeneratedJsonAdapter(" + "GeminiRequest" + ")"

  override fun fromJson(reader: JsonReader): GeminiRequest {
    var contents: List<Content>? = null
    var systemInstruction: SystemInstruction? = null
    var generationConfig: GenerationConfig? = null
    // All bits start set, which means "use the default". Reading a field clears its bit: bit 1 for
    // systemInstruction and bit 2 for generationConfig. contents has no bit because it has no
    // default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for contents fails here, while a missing key fails later as a missing
        // property.
        0 -> contents = listOfContentAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("contents", "contents", reader)
        1 -> {
          systemInstruction = nullableSystemInstructionAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          generationConfig = nullableGenerationConfigAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff9 has both bit 1 and bit 2 cleared, so every value came from JSON and the plain
    // constructor is enough.
    return if (mask0 == 0xfffffff9.toInt()) {
      GeminiRequest(
        contents = contents ?: throw Util.missingProperty("contents", "contents", reader),
        systemInstruction = systemInstruction,
        generationConfig = generationConfig
      )
    } else {
      // E.g. when only systemInstruction is present, mask0 stays 0xfffffffd. Its set bit 2 makes
      // this constructor give generationConfig its default of null.
      val localConstructor: Constructor<GeminiRequest> = this.constructorRef ?:
          GeminiRequest::class.java.getDeclaredConstructor(List::class.java,
          SystemInstruction::class.java, GenerationConfig::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          contents ?: throw Util.missingProperty("contents", "contents", reader),
          systemInstruction,
          generationConfig,
          mask0,
          null
      )
    }
  }

  /**
   * Null input throws, so callers must wrap the adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: GeminiRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("contents")
    listOfContentAdapter.toJson(writer, value_.contents)
    writer.name("systemInstruction")
    nullableSystemInstructionAdapter.toJson(writer, value_.systemInstruction)
    writer.name("generationConfig")
    nullableGenerationConfigAdapter.toJson(writer, value_.generationConfig)
    writer.endObject()
  }
}
