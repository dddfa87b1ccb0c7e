package com.torvavia.vpn.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvavia.vpn.data.AppInfo

private val modes = listOf("off" to "All apps use the VPN", "include" to "Only selected apps", "exclude" to "All apps except selected")

/** Split-tunnel mode and the launcher apps it applies to, each with a checkbox. */
@Composable
fun SplitTunnelScreen(
    mode: String,
    selected: Set<String>,
    apps: List<AppInfo>,
    loading: Boolean,
    onModeChange: (String) -> Unit,
    onToggleApp: (String, Boolean) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxSize().padding(16.dp)) {
        ScreenHeader("Per-app split tunnel", onBack)
        for ((value, label) in modes) {
            Row(
                Modifier.fillMaxWidth().selectable(mode == value, onClick = { onModeChange(value) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(mode == value, onClick = null)
                Text(label, Modifier.padding(8.dp))
            }
        }
        if (loading) CircularProgressIndicator(Modifier.padding(16.dp))
        LazyColumn(Modifier.weight(1f)) {
            items(apps, key = { it.packageName }) { app ->
                val checked = app.packageName in selected
                Row(
                    Modifier.fillMaxWidth().toggleable(checked, onValueChange = { onToggleApp(app.packageName, it) })
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    app.icon?.let { Image(it, null, Modifier.size(40.dp)) } ?: Spacer(Modifier.size(40.dp))
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(app.label)
                        Text(app.packageName, style = MaterialTheme.typography.bodySmall)
                    }
                    Checkbox(checked, onCheckedChange = null)
                }
            }
        }
    }
}

/** Back arrow and title, shared by the screens that Home opens. */
@Composable
internal fun ScreenHeader(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}
