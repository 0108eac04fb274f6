package com.example.util

/**
 * No generated adapter is given for this class, so Moshi reads it by reflection.
 */
data class SystemInstruction(
    val parts: List<Part>
)
