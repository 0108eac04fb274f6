/*
 * Response-side content holding an optional list of parts. Its Moshi adapter is generated.
 */
package com.example.util

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ContentResponse(
    val parts: List<PartResponse>?
)
