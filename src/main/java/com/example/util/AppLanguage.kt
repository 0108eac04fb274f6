/*
 * Supported UI languages, each with a code, a display name and an RTL flag; fromCode matches
 * case-insensitively and otherwise returns ARABIC.
 */
package com.example.util

import java.util.Locale

enum class AppLanguage(val code: String, val displayName: String, val isRtl: Boolean) {
    ARABIC("", "", true),
    ENGLISH("", "English", false),
    FRENCH("", "Français", false),
    URDU("", "", true);

    companion object {
        fun fromCode(code: String): AppLanguage = entries.find { it.code.lowercase(Locale.ROOT) == code.lowercase(Locale.ROOT) } ?: ARABIC
    }
}
