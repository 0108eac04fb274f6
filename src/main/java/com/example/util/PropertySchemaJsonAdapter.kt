/*
 * Reads and writes PropertySchema as a JSON object with the keys type, description and enum. Each
 * value goes through its own Moshi adapter, obtained once in the constructor. fromJson accepts the
 * keys in any order and skips unknown ones. It records in mask0 which optional keys appeared. If
 * both were read, it calls the primary constructor; otherwise it calls a cached reflective
 * constructor that applies the declared defaults to the missing ones.
 */
package com.example.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PropertySchemaJsonAdapter : JsonAdapter<PropertySchema> {
  private val options: JsonReader.Options = JsonReader.Options.of("type", "description", "enum")
  private val stringAdapter: JsonAdapter<String>
  private val nullableStringAdapter: JsonAdapter<String?>
  private val nullableListOfStringAdapter: JsonAdapter<List<String>?>

  constructor(moshi: Moshi) {
    stringAdapter = moshi.adapter(String::class.java, emptySet(), "type")
    nullableStringAdapter = moshi.adapter(String::class.java, emptySet(), "description")
    nullableListOfStringAdapter = moshi.adapter(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(), "enum")
  }

  /**
   * Volatile makes a cached constructor visible to other threads; if two threads race, the lookup
   * just runs twice.
   */
  @Volatile
  private var constructorRef: Constructor<PropertySchema>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("PropertySchema").append(')')
  }

  override fun fromJson(reader: JsonReader): PropertySchema {
    var type: String? = null
    var description: String? = null
    var enum: List<String>? = null
    // All bits start set. Clearing bit 1 or bit 2 marks description or enum as read. Example:
    // reading both gives -1 and ~2 = -3, then -3 and ~4 = -7, which selects the direct call.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for type fails here; a missing type fails only after the object
        // ends.
        0 -> type = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("type", "type", reader)
        1 -> {
          description = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          enum = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All optional properties present: call the constructor directly, else use the defaults constructor.
    return if (mask0 == -7) {
      PropertySchema(
          type = type ?: throw Util.missingProperty("type", "type", reader),
          description = description,
          enum = enum
      )
    } else {
      val localConstructor = constructorRef ?:
          PropertySchema::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
      // The bits still set in mask0 tell this constructor which parameters take their default. The
      // trailing null fills the marker parameter.
      localConstructor.newInstance(
          type ?: throw Util.missingProperty("type", "type", reader),
          description,
          enum,
          mask0,
          null
      )
    }
  }

  /**
   * type is always written. A null description or enum drops its key unless the writer serializes
   * nulls.
   */
  override fun toJson(writer: JsonWriter, value_: PropertySchema?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.name("enum")
    nullableListOfStringAdapter.toJson(writer, value_.enum)
    writer.endObject()
  }
}
