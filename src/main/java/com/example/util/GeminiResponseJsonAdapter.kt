/*
 * Converts GeminiResponse to and from JSON, handling the single candidates field through a nested
 * list adapter from Moshi. Keys other than candidates are skipped while reading, so extra fields
 * in a reply do not make parsing fail.
 */
package com.example.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

public class GeminiResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GeminiResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("candidates")

  private val nullableListOfCandidateAdapter: JsonAdapter<List<Candidate>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Candidate::class.java),
      emptySet(), "candidates")

  override fun toString(): String = "GeneratedJsonAdapter(" + "GeminiResponse" + ")"

  override fun fromJson(reader: JsonReader): GeminiResponse {
    var candidates: List<Candidate>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null is accepted here, and a missing key also leaves candidates null.
        0 -> candidates = nullableListOfCandidateAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // There is no default to fill in, so the plain constructor is used and no bitmask is needed.
    return GeminiResponse(
        candidates = candidates
    )
  }

  /**
   * The candidates name is always written; null input throws instead of writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: GeminiResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("candidates")
    nullableListOfCandidateAdapter.toJson(writer, value_.candidates)
    writer.endObject()
  }
}
