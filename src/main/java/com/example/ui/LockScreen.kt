package com.example.ui

import android.content.Context
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.example.viewmodel.AppSecurityState

@Composable
internal fun LockScreen(security: AppSecurityState, onUnlock: () -> Unit) {
    val context = LocalContext.current
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text("التطبيق مقفل، أدخل رمز القفل", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = pin, onValueChange = { pin = it; wrong = false }, singleLine = true,
            label = { Text("رمز القفل PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        )
        if (wrong) Text("رمز القفل غير صحيح، حاول مرة أخرى", color = MaterialTheme.colorScheme.error)
        Button(onClick = { if (pin == security.pin) onUnlock() else { wrong = true; pin = "" } }) { Text("فتح القفل") }
        if (security.biometricEnabled) {
            OutlinedButton(onClick = { promptBiometric(context, onUnlock) }) { Text("الدخول بالبصمة 👆") }
        }
    }
}

private fun promptBiometric(context: Context, onUnlock: () -> Unit) {
    val activity = context.findActivity() as? FragmentActivity ?: return
    val authenticators = BIOMETRIC_STRONG or BIOMETRIC_WEAK
    if (BiometricManager.from(activity).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
        Toast.makeText(context, "البصمة غير متاحة على هذا الجهاز، استخدم رمز القفل", Toast.LENGTH_LONG).show()
        return
    }
    val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onUnlock()
        })
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("فتح التطبيق بالبصمة")
            .setNegativeButtonText("استخدام رمز القفل")
            .setAllowedAuthenticators(authenticators)
            .build()
    )
}
