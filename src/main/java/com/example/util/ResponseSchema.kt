package com.example.util

/**
 * No generated adapter is given for this class, so Moshi reads it by reflection.
 */
data class ResponseSchema(
    val type: String,
    val properties: Map<String, PropertySchema>? = null,
    val required: List<String>? = null
)
