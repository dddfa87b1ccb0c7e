/*
 * Shared colour palette: teal and blue brand shades plus status accents, consumed by the light and
 * dark colour schemes in Theme.
 */
package com.torvavia.vpn.ui.theme

import androidx.compose.ui.graphics.Color

val FiniteTeal = Color(0xFF0B6E69)
val FiniteTealDark = Color(0xFF065049)
val FiniteTealLight = Color(0xFF4FA8A1)
val FiniteBlue = Color(0xFF12608E)
val FiniteBlueLight = Color(0xFF5BA3CC)

/** Connected-state accent (green) and a warning amber. */
val ConnectedGreen = Color(0xFF1E9E5A)
val WarnAmber = Color(0xFFB26A00)
val ErrorRed = Color(0xFFB3261E)
