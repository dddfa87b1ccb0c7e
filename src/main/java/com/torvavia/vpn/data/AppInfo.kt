package com.torvavia.vpn.data

import androidx.compose.ui.graphics.ImageBitmap

/** A launcher-visible app installed on the device. */
data class AppInfo(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?
)
