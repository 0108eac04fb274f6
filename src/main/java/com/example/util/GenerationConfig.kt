/*
 * Asks for a response MIME type and schema; both are optional.
 */
package com.example.util

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GenerationConfig(
    val responseMimeType: String? = null,
    val responseSchema: ResponseSchema? = null
)
