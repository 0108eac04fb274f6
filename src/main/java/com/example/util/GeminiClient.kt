/*
 * Builds Moshi, OkHttp and Retrofit once and turns an Arabic voice transcription into a
 * VoiceParseResult by calling the generative language API. parseArabicVoiceText sends the user's
 * text as content, together with a system prompt of classification examples and a JSON response
 * schema. It then takes the text of the first part of the first candidate and parses that text
 * with Moshi. A missing link anywhere in that chain, or any exception, yields null, so callers
 * should read null as "could not parse".
 */
package com.example.util

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object GeminiClient {
    /**
     * The reflective Kotlin factory lets Moshi build Kotlin classes through their constructors,
     * respecting non-null and default parameters.
     */
    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    /**
     * Each 30-second limit applies to its own phase (connect, read or write), not to the whole
     * call.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Retrofit requires the base URL to end with "/" for relative endpoint paths. The gemini.baseUrl
     * system property, read once when this object is first used, can point it at a local server.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("gemini.baseUrl", "https://generativelanguage.googleapis.com/"))
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    /**
     * Created once from the Retrofit instance and shared by every caller.
     */
    val service: GeminiService = retrofit.create(GeminiService::class.java)

    suspend fun parseArabicVoiceText(text: String): VoiceParseResult? {
        // The prompt fixes the four type labels and tells the model to use 0.0 as the amount when
        // none is spoken, as for absences.
        val systemPrompt = """You are a transaction parsing engine for an Arabic salary tracking app.
Your job is to read an Arabic voice transcription and return a JSON object with:
- "type": "SPENDING" (صرفة/مصروف يومي), "DRAW" (سحبية/سلفة من الراتب), "ABSENCE" (غياب/لم يشتغل/غائب), or "DEPOSIT" (إيداع/دفعة للحساب/سلمت العم/أعطيت العم فلوس للحساب)
- "amount": The numeric amount parsed (default to 0.0 if not mentioned, e.g. for ABSENCE).
- "note": The extracted reason, description, or purpose explaining why money was taken/spent or why absent.

Examples:
"صرفت خمسين ريال لشراء علاج" -> {"type": "SPENDING", "amount": 50.0, "note": "شراء علاج"}
"أخذت مبلغ 500 ريال وسلفت واحد" -> {"type": "DRAW", "amount": 500.0, "note": "سلفة لواحد"}
"سحبت مية حق الغداء" -> {"type": "DRAW", "amount": 100.0, "note": "حق الغداء"}
"سلمت العم خمسة آلاف على الحساب" -> {"type": "DEPOSIT", "amount": 5000.0, "note": "دفعة للعم على الحساب"}
"إيداع للحساب عشرة آلاف" -> {"type": "DEPOSIT", "amount": 10000.0, "note": "إيداع للحساب"}
"اليوم غايب بسبب المرض" -> {"type": "ABSENCE", "amount": 0.0, "note": "بسبب المرض"}
"سجل غياب" -> {"type": "ABSENCE", "amount": 0.0, "note": null}"""

        // The schema limits "type" to the same four labels and requires "type" and "amount".
        // "note" may be left out or null, as in the last example.
        val schema = ResponseSchema(
            type = "OBJECT",
            properties = mapOf(
                "type" to PropertySchema("STRING", enum = listOf("SPENDING", "DRAW", "ABSENCE", "DEPOSIT")),
                "amount" to PropertySchema("NUMBER"),
                "note" to PropertySchema("STRING", description = "Reason or note for transaction")
            ),
            required = listOf("type", "amount")
        )

        val request = GeminiRequest(
            contents = listOf(Content(parts = listOf(Part(text)))),
            systemInstruction = SystemInstruction(parts = listOf(Part(systemPrompt))),
            generationConfig = GenerationConfig(
                responseMimeType = "application/json",
                responseSchema = schema
            )
        )

        return try {
            val response = service.parseVoiceCommand(request)
            // Each safe call turns a null or empty link into null: no candidates, an empty list,
            // no content, no parts, or no text.
            val jsonStr = response.candidates?.firstOrNull()?.content?.parts?.firstOrNull()?.text
            if (jsonStr != null) {
                // Malformed JSON throws and is handled by the catch below. A literal JSON null
                // parses to null.
                moshi.adapter(VoiceParseResult::class.java).fromJson(jsonStr)
            } else {
                null
            }
        } catch (e: Exception) {
            // Network, HTTP and parsing failures all end here and become a null result after the
            // stack trace is printed.
            e.printStackTrace()
            null
        }
    }
}
