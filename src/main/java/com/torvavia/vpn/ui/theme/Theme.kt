/*
 * Builds Material 3 light and dark colour schemes from the shared palette and provides one
 * composable theme wrapper that picks a scheme, applies it with the app typography to its content,
 * and tints the hosting window's status bar to match. Callers wrap their UI in FiniteVpnTheme
 * once, near the root.
 */
package com.torvavia.vpn.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Only the listed roles are set; every other Material role keeps the default from
 * lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = FiniteTeal,
    onPrimary = Color.White,
    primaryContainer = FiniteTealLight,
    onPrimaryContainer = Color(0xFF00201D),
    secondary = FiniteBlue,
    onSecondary = Color.White,
    tertiary = FiniteBlueLight,
    background = Color(0xFFF6FBFA),
    onBackground = Color(0xFF0B1B1A),
    surface = Color.White,
    onSurface = Color(0xFF0B1B1A),
    error = ErrorRed,
)

/**
 * Dark mode swaps in the lighter teal as primary and the darker teal as container, so that accents
 * stay legible on the near-black background.
 */
private val DarkColors = darkColorScheme(
    primary = FiniteTealLight,
    onPrimary = Color(0xFF00201D),
    primaryContainer = FiniteTealDark,
    onPrimaryContainer = Color(0xFFB9F2EC),
    secondary = FiniteBlueLight,
    onSecondary = Color(0xFF003049),
    tertiary = FiniteBlueLight,
    background = Color(0xFF0A1413),
    onBackground = Color(0xFFE2E8E7),
    surface = Color(0xFF0F1B1A),
    onSurface = Color(0xFFE2E8E7),
    error = Color(0xFFFFB4AB),
)

@Composable
fun FiniteVpnTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = if (darkTheme) DarkColors else LightColors
    val view = LocalView.current
    // Skipped in the layout editor, where there is no real window to recolour.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar follows a scheme switch.
        SideEffect {
            // The view's context is cast directly to Activity, so this theme must be hosted inside
            // an Activity.
            val window = (view.context as Activity).window
            // Status bar takes the primary color; its icons stay light.
            window.statusBarColor = colors.primary.toArgb()
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }
    MaterialTheme(colorScheme = colors, typography = FiniteTypography, content = content)
}
