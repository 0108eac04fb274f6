/*
 * Passes voice input unchanged to GeminiClient.parseArabicVoiceText, returning its nullable parse
 * result.
 */
package com.example.viewmodel

import com.example.util.GeminiClient
import com.example.util.VoiceParseResult

internal suspend fun parseVoiceText(inputText: String): VoiceParseResult? {
    return GeminiClient.parseArabicVoiceText(inputText)
}
