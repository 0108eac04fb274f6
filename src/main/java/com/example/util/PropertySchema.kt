/*
 * Describes a property by type, with optional description and allowed values.
 */
package com.example.util

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PropertySchema(
    val type: String,
    val description: String? = null,
    val enum: List<String>? = null
)
