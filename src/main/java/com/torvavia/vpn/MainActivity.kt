package com.torvavia.vpn

import android.os.Build

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
private fun AuthLoading(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * Builds four lines. Version and package are fixed text, not read at runtime. Device fields come
 * from Build.
 */
private fun deviceInfo(): String =
    buildString {
        append("FiniteVPN 1.1.0 (4)\n")
        append("Package: com.torvavia.vpn\n")
        append("Device: ${Build.MANUFACTURER} ${Build.MODEL}\n")
        // The last line has no trailing newline.
        append("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
    }
