/*
 * Holds the parsed reply; candidates stays null when the reply omits it.
 */
package com.example.util

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeminiResponse(
    val candidates: List<Candidate>?
)
