/*
 * Declares the JSON body sent to the generateContent endpoint; only contents is required.
 */
package com.example.util

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeminiRequest(
    val contents: List<Content>,
    val systemInstruction: SystemInstruction? = null,
    val generationConfig: GenerationConfig? = null
)
