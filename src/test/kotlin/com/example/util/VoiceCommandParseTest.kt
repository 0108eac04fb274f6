package com.example.util

import com.example.LocalFeedServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceCommandParseTest {

    @Test
    fun geminiStandInGivesNoResultSoLocalParserDecides() {
        LocalFeedServer(File("stubs/update-feed")).use { server ->
            // Read once, when GeminiClient is first touched below.
            System.setProperty("gemini.baseUrl", server.baseUrl)
            val text = "صرفت خمسين ريال لشراء علاج"

            assertNull(runBlocking { GeminiClient.parseArabicVoiceText(text) })
            // The request reached the stand-in whole, schema included.
            val sent = server.lastPostBody!!
            assertTrue(sent.contains(text) && sent.contains("\"responseSchema\"") && sent.contains("\"systemInstruction\""))
        }

        fun check(text: String, type: String, amount: Double) {
            val result = LocalArabicParser.parse(text)
            assertEquals(text, type, result.type)
            assertEquals(text, amount, result.amount, 0.0)
        }
        check("صرفت خمسين ريال لشراء علاج", "SPENDING", 50.0)
        check("سحبت ٥٠٠ ريال حق الغداء", "DRAW", 500.0)
        check("سلمت العم خمسة آلاف على الحساب", "DEPOSIT", 5000.0)
        check("غبت ساعتين ونص", "ABSENCE", 2.5)
        check("صرفت على الغداء", "SPENDING", 0.0)
        // Words spelt with the closing letter, a word after an amount that starts with kaf, a decimal.
        check("صرفت مية الف على البيت", "SPENDING", 100000.0)
        check("صرفت مية ريال", "SPENDING", 100.0)
        check("صرفت 30 كبسة", "SPENDING", 30.0)
        check("غبت 2.5 ساعة", "ABSENCE", 2.5)
    }
}
