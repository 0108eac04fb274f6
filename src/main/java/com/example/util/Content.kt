/*
 * JSON model read by a Moshi-generated adapter, holding a non-null list of parts.
 */
package com.example.util

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Content(
    val parts: List<Part>
)
