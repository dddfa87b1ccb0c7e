package com.torvavia.vpn.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvavia.vpn.update.UpdateInfo

/** Offers a newer build; a mandatory one can't be put off. */
@Composable
fun UpdateDialog(info: UpdateInfo, downloading: Boolean, onUpdate: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = { if (!info.mandatory) onDismiss() },
        title = { Text("Update available: ${info.versionName}") },
        text = { Text(info.notes.ifBlank { "A newer version of FiniteVPN is available." }) },
        confirmButton = {
            Button(onUpdate, enabled = !downloading) {
                if (downloading) CircularProgressIndicator(Modifier.size(20.dp)) else Text("Update")
            }
        },
        dismissButton = if (info.mandatory) null else ({ TextButton(onDismiss) { Text("Later") } }),
    )
}
