/*
 * Reads and writes a Part as a JSON object with one required string field "text", handing the
 * string itself to an adapter obtained from the given Moshi. Unknown fields are skipped on read,
 * while a missing or null "text" throws instead of producing a Part.
 */
package com.example.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PartJsonAdapter(moshi: Moshi) : JsonAdapter<Part>() {
    /**
     * Index 0 in fromJson's when is "text"; -1 means a name outside this list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("text")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "text")

    override fun toString(): String {
        return buildString(26) {
            append("GeneratedJsonAdapter(").append("Part").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): Part {
        var text: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    text = stringAdapter.fromJson(reader)
                    if (text == null) {
                        // An explicit JSON null is rejected at once, before the rest of the object
                        // is read.
                        throw Util.unexpectedNull("text", "text", reader)
                    }
                }
            }
        }
        reader.endObject()
        // An object that never supplied "text" is reported separately as a missing property.
        if (text == null) {
            throw Util.missingProperty("text", "text", reader)
        }
        return Part(
            text = text,
        )
    }

    override fun toJson(writer: JsonWriter, value_: Part?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("text")
        stringAdapter.toJson(writer, value_.text)
        writer.endObject()
    }
}
