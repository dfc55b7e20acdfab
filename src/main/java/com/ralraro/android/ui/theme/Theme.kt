/*
 * Defines the app's colour constants and serif font, and RalraRoTheme, which wraps content in a
 * Material 3 light colour scheme built from brand, bg, ink and danger.
 */
package com.ralraro.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// RalraRo palette: a light background, an indigo brand and dark ink for text.
val bg = Color(0xFFFBFBFE)
val brand = Color(0xFF4F5BD5)
val brandDark = Color(0xFF2E3A9E)
val danger = Color(0xFFD93F4C)
val ink = Color(0xFF14152A)
val ink3 = Color(0xFF7C7F99)
val muted = Color(0xFF62667F)
val line = Color(0xFFDDE0EC)
val ok = Color(0xFF0F9D63)
val panel = Color(0xFFEEF0F8)
val surface2 = Color(0xFFE8EAF4)
val serif = FontFamily.Serif

@Composable
fun RalraRoTheme(content: @Composable () -> Unit) {
    // Only the primary, background, surface and error roles are set; every other role keeps
    // lightColorScheme's default. The remaining constants reach the UI by being imported directly,
    // as ReviewScreen does with ink.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = brand, onPrimary = Color.White, background = bg, onBackground = ink,
            surface = bg, onSurface = ink, error = danger,
        ),
        content = content,
    )
}
