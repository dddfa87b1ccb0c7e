package com.torvavia.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Email and password form; while [mfaPending] the code step instead, where the user may switch to
 * a recovery code (the Boolean passed to [onSubmitMfa]) or cancel back to the form.
 */
@Composable
fun LoginScreen(
    busy: Boolean,
    error: String?,
    mfaPending: Boolean,
    onSubmit: (String, String) -> Unit,
    onSubmitMfa: (String, Boolean) -> Unit,
    onCancelMfa: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var recovery by rememberSaveable { mutableStateOf(false) }
    val field = Modifier.fillMaxWidth()
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("FiniteVPN", style = MaterialTheme.typography.headlineMedium)
        if (!mfaPending) {
            OutlinedTextField(email, { email = it }, field, label = { Text("Email") }, singleLine = true)
            OutlinedTextField(
                password, { password = it }, field, label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            Button({ onSubmit(email, password) }, field, enabled = !busy && email.isNotBlank() && password.isNotEmpty()) {
                if (busy) CircularProgressIndicator(Modifier.size(20.dp)) else Text("Sign in")
            }
        } else {
            Text(if (recovery) "Enter one of your recovery codes." else "Enter the code from your authenticator app.")
            OutlinedTextField(
                code, { code = it }, field, singleLine = true,
                label = { Text(if (recovery) "Recovery code" else "Code") },
            )
            Button({ onSubmitMfa(code, recovery) }, field, enabled = !busy && code.isNotBlank()) {
                if (busy) CircularProgressIndicator(Modifier.size(20.dp)) else Text("Verify")
            }
            TextButton({ recovery = !recovery; code = "" }) {
                Text(if (recovery) "Use an authenticator code" else "Use a recovery code")
            }
            TextButton({ code = ""; onCancelMfa() }) { Text("Cancel") }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
