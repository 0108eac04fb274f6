/*
 * Wraps one platform SpeechRecognizer per helper, created at construction with its listener
 * attached. startListening sends an Arabic free-form request for a single result. The listener
 * turns ready, end, error and result events into the three callbacks, mapping error codes to
 * Arabic messages. destroy releases the recognizer for good, so the helper cannot be used after
 * it.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Arabic speech to text over the platform SpeechRecognizer. The first recognized phrase goes to
 * onResult, failures to onError as an Arabic message, and the listening state to
 * onListeningChanged. Use it from the main thread, as SpeechRecognizer requires.
 */
class SpeechRecognizerHelper(
    private val context: Context,
    private val onResult: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val onListeningChanged: (Boolean) -> Unit
) {
    private val recognizer: SpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
        setRecognitionListener(object : RecognitionListener {
            // Listening goes true on ready and false on end of speech, on error and on results, so
            // onListeningChanged(false) can arrive twice in one session.
            override fun onReadyForSpeech(params: Bundle?) = onListeningChanged(true)
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() = onListeningChanged(false)
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}

            // Listening is reported off before the error, so the UI is already idle when it shows
            // the message.
            override fun onError(error: Int) {
                onListeningChanged(false)
                onError(errorMessage(error))
            }

            override fun onResults(results: Bundle?) {
                onListeningChanged(false)
                // Only the first candidate is used, which is all that startListening asks for.
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                // A blank or missing result is reported as a no-match error, so onResult never
                // receives blank text.
                if (text.isNullOrBlank()) {
                    onError(errorMessage(SpeechRecognizer.ERROR_NO_MATCH))
                } else {
                    onResult(text)
                }
            }
        })
    }

    fun startListening() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar")
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        recognizer.startListening(intent)
    }

    /**
     * Stops capturing audio; results for what was already heard may still arrive through
     * onResults.
     */
    fun stopListening() {
        recognizer.stopListening()
    }

    /**
     * The recognizer is not recreated, so no further calls should follow.
     */
    fun destroy() {
        recognizer.destroy()
    }

    /**
     * Network and network-timeout errors share one message; codes not listed here, such as client
     * or server errors, get the general message.
     */
    private fun errorMessage(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_NO_MATCH -> "لم أتمكن من فهم الكلام، حاول مرة أخرى"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "لم يتم سماع أي كلام"
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "خطأ في الاتصال بالشبكة أثناء التعرف على الصوت"
        SpeechRecognizer.ERROR_AUDIO -> "خطأ في تسجيل الصوت"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "يرجى منح إذن استخدام الميكروفون"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "خدمة التعرف على الصوت مشغولة، حاول بعد قليل"
        else -> "حدث خطأ في التعرف على الصوت"
    }
}
