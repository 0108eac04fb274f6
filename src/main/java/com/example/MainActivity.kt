/*
 * Hosts the Compose UI and picks a dark or light theme from the theme mode stored in the view
 * model's settings. It also turns an intent flagged FROM_REMINDER into a spoken greeting through
 * the same view model. Because the view model is scoped to the activity, it outlives configuration
 * changes.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.fragment.app.FragmentActivity
import com.example.ui.SalaryApp
import com.example.ui.theme.MyApplicationTheme
import com.example.util.AdMobManager
import com.example.viewmodel.SalaryViewModel

class MainActivity : FragmentActivity() {

    private val viewModel: SalaryViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        AdMobManager.init(this)
        
        enableEdgeToEdge()
        setContent {
            val settings by viewModel.settings.collectAsState()
            // Settings that are still null fall back to DARK, and any unknown mode string is also
            // dark below, so only LIGHT, or SYSTEM on a light device, gives a light theme.
            val themeMode = settings?.themeMode ?: "DARK"
            val isSystemDark = isSystemInDarkTheme()
            
            val actuallyDark = when (themeMode) {
                "DARK" -> true
                "LIGHT" -> false
                "SYSTEM" -> isSystemDark
                else -> true
            }

            MyApplicationTheme(
                darkTheme = actuallyDark
            ) {
                SalaryApp(viewModel = viewModel)
            }
        }
        
        // Only on the first creation: a recreated activity keeps its intent and must not greet again.
        if (savedInstanceState == null) handleReminderIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent instead of the launch intent.
        setIntent(intent)
        handleReminderIntent(intent)
    }

    private fun handleReminderIntent(intent: Intent?) {
        if (intent != null && intent.getBooleanExtra("FROM_REMINDER", false)) {
            // Greet the user by first name once the UI has settled
            Handler(Looper.getMainLooper()).postDelayed({
                // Settings are read when the delayed task runs, so a value that loads during the
                // 1500 ms wait is still used.
                val name = viewModel.settings.value?.employeeName ?: ""
                // Takes the first space-separated word of the trimmed name, so " Ali Omar " gives
                // "Ali"; a blank or null name uses the fixed fallback name.
                val firstName = if (name.isNotBlank()) name.trim().split(" ").firstOrNull() ?: "محمد" else "محمد"
                viewModel.speakOutText("أهلاً بك يا $firstName. يرجى تسجيل بيانات يومك من شغل أو غياب أو صرفة الآن لتفادي النسيان.")
            }, 1500)
        }
    }
}
