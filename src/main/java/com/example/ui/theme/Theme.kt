/*
 * Material 3 colors for the app: two fixed palettes, one dark and one light, and a theme wrapper
 * that picks between them from a flag the caller passes in.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color slots not set here keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF80CBC4),
    onPrimary = Color(0xFF00332E),
    primaryContainer = Color(0xFF00504A),
    onPrimaryContainer = Color(0xFFA7F3EA),
    secondary = Color(0xFFFFCC80),
    onSecondary = Color(0xFF3E2700),
    secondaryContainer = Color(0xFF334B48),
    onSecondaryContainer = Color(0xFFCCE8E3),
    background = Color(0xFF121417),
    surface = Color(0xFF1B1E22),
    surfaceVariant = Color(0xFF2A2F35),
    error = Color(0xFFFF8A80)
)

/**
 * Sets the same slots as the dark palette; all other slots use the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF00695C),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFB2DFDB),
    onPrimaryContainer = Color(0xFF00201D),
    secondary = Color(0xFFE65100),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCCE8E3),
    onSecondaryContainer = Color(0xFF05201C),
    background = Color(0xFFF7F9F9),
    surface = Color.White,
    surfaceVariant = Color(0xFFE3ECEA),
    error = Color(0xFFC62828)
)

/**
 * The caller decides darkTheme, and nothing here reads the system setting. Typography and shapes
 * stay at the MaterialTheme defaults.
 */
@Composable
fun MyApplicationTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
