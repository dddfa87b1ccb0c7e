package com.torvavia.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver matches the content slot of Material3 buttons.
 */
private val copyLabel: @Composable (RowScope.() -> Unit) = {
    Text("Copy")
}

private val clearLabel: @Composable (RowScope.() -> Unit) = {
    Text("Clear")
}
