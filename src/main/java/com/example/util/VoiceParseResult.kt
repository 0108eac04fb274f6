package com.example.util

/**
 * A parsed voice command: type is SPENDING, DRAW, ABSENCE or DEPOSIT; amount is money, or hours
 * for ABSENCE. Read by reflection (KotlinJsonAdapterFactory) from the Gemini reply.
 */
data class VoiceParseResult(
    val type: String,
    val amount: Double,
    val note: String?
)
