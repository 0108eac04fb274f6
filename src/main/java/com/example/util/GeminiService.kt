/*
 * Declares a Retrofit call that POSTs a GeminiRequest with the key as a query parameter and
 * suspends until a GeminiResponse is parsed.
 */
package com.example.util

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface GeminiService {
    @POST("v1beta/models/gemini-1.5-flash:generateContent")
    suspend fun parseVoiceCommand(
        @Body request: GeminiRequest,
        @Query("key") apiKey: String = "YOUR_GEMINI_API_KEY"
    ): GeminiResponse
}
