package com.example.viewmodel

/**
 * App lock: a PIN lock when enabled, with the fingerprint prompt as an extra when biometricEnabled.
 */
data class AppSecurityState(
    val enabled: Boolean = false,
    val pin: String = "",
    val biometricEnabled: Boolean = false
)
