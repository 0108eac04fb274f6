package com.example

import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import java.util.Locale

/** Opened from the daily reminder, MainActivity greets the worker once the screen has settled. */
@RunWith(RobolectricTestRunner::class)
class MainActivityReminderTest {
    @get:Rule
    val fresh = FreshViewModelFactory()

    @Test
    fun reminderOpensWithAGreeting() {
        ShadowTextToSpeech.addLanguageAvailability(Locale("ar"))
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("FROM_REMINDER", true)
        ActivityScenario.launch<MainActivity>(intent).use {
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            tts.onInitListener.onInit(TextToSpeech.SUCCESS) // the speech engine is ready
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertTrue(tts.lastSpokenText, tts.lastSpokenText.startsWith("أهلاً بك يا محمد"))
        }
        AppDatabase.closeDatabase()
    }
}
