/*
 * Moshi-generated JSON model carrying one text field that may be null.
 */
package com.example.util

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PartResponse(
    val text: String?
)
