package com.torvavia.vpn.ui.theme

import androidx.compose.material3.Typography

/** Material 3's type scale, used as it is. */
val FiniteTypography = Typography()
