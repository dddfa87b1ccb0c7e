package com.torvavia.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * RowScope receiver matches the content slot of Material3 buttons.
 */
private val copyLabel: @Composable (RowScope.() -> Unit) = {
    Text("Copy")
}

private val clearLabel: @Composable (RowScope.() -> Unit) = {
    Text("Clear")
}

/** Device details and the app log; Copy puts both on the clipboard. */
@Composable
fun DiagnosticsScreen(
    device: String,
    diagnostics: List<String>,
    onClear: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val clipboard = LocalClipboardManager.current
    val small = MaterialTheme.typography.bodySmall
    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ScreenHeader("Diagnostics & logs", onBack)
        Text(device, style = small, fontFamily = FontFamily.Monospace)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                { clipboard.setText(AnnotatedString(device + "\n\n" + diagnostics.joinToString("\n"))) },
                content = copyLabel,
            )
            OutlinedButton(onClear, content = clearLabel)
        }
        if (diagnostics.isEmpty()) Text("No log lines yet.", style = small)
        LazyColumn(Modifier.weight(1f)) {
            items(diagnostics) { Text(it, style = small, fontFamily = FontFamily.Monospace) }
        }
    }
}
