/*
 * Speaks Arabic text through Android TextToSpeech, first requesting a specific engine package and
 * falling back to the default engine if that constructor throws. Initialization finishes
 * asynchronously: the engine later calls onInit, which selects the Arabic locale and only then
 * sets isInitialized. Until that succeeds, speak calls are logged and dropped. shutdown stops any
 * current speech and releases the engine.
 */
package com.example.util

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

class ArabicTtsHelper(context: Context) : TextToSpeech.OnInitListener {
    private var tts: TextToSpeech? = null
    /**
     * Set only in onInit, and only when Arabic was accepted by the engine.
     */
    private var isInitialized = false

    /**
     * The application context is passed so the engine does not keep a shorter-lived caller
     * context, such as an Activity, alive.
     */
    init {
        try {
            // Attempt primary initialization with explicit Google TTS engine
            tts = TextToSpeech(context.applicationContext, this, "com.google.android.tts")
        } catch (e: Exception) {
            Log.e("ArabicTtsHelper", "Failed to initialize Google TTS engine, trying default.", e)
            try {
                // Fall back to the default engine
                tts = TextToSpeech(context.applicationContext, this)
            } catch (e2: Exception) {
                Log.e("ArabicTtsHelper", "Failed to initialize default TTS engine as well.", e2)
                tts = null
            }
        }
    }

    /**
     * The engine calls this once after construction. Only LANG_MISSING_DATA and LANG_NOT_SUPPORTED
     * are treated as failures, so any other setLanguage result, such as a country-level match,
     * counts as ready.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val result = tts?.setLanguage(Locale("ar"))
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("ArabicTtsHelper", "Arabic language is not supported or missing data on this device.")
            } else {
                isInitialized = true
                Log.d("ArabicTtsHelper", "Arabic TTS Initialized successfully.")
            }
        } else {
            Log.e("ArabicTtsHelper", "Initialization of TextToSpeech failed.")
        }
    }

    fun speak(text: String) {
        if (isInitialized) {
            // QUEUE_FLUSH drops whatever is playing or queued, so only the newest text is heard.
            // Every call reuses the same utterance id.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ArabicTtsUtteranceId")
        } else {
            Log.w("ArabicTtsHelper", "TTS not initialized yet. Cannot speak: $text")
        }
    }

    fun shutdown() {
        tts?.stop()
        tts?.shutdown()
    }
}
