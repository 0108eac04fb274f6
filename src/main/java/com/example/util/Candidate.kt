/*
 * JSON model read by a Moshi-generated adapter; its content may be null.
 */
package com.example.util

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Candidate(
    val content: ContentResponse?
)
