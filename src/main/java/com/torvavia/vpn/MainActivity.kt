/*
 * Hosts the whole Compose UI in one activity, routing first on the ViewModel's auth state and,
 * once signed in, on its current screen, and forwarding most user actions to the ViewModel. The
 * activity itself handles Android-side steps: VPN consent through VpnService.prepare, the
 * notification permission request, and reading a tapped VIEW-intent Uri into text. That Uri is
 * parked in a Compose state field by onCreate or onNewIntent, picked up by a LaunchedEffect,
 * passed to importConfig, then cleared. Snackbar messages follow a similar show-then-consume cycle
 * driven by the ViewModel.
 */
package com.torvavia.vpn

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torvavia.vpn.tunnel.VpnConnectionService
import com.torvavia.vpn.ui.DiagnosticsScreen
import com.torvavia.vpn.ui.HomeScreen
import com.torvavia.vpn.ui.LoginScreen
import com.torvavia.vpn.ui.QrScanScreen
import com.torvavia.vpn.ui.SplitTunnelScreen
import com.torvavia.vpn.ui.UpdateDialog
import com.torvavia.vpn.ui.theme.FiniteVpnTheme

class MainActivity : ComponentActivity() {
    /**
     * Registered as a property initializer so it exists before the activity starts, as
     * registerForActivityResult requires; it is launched only when VpnService.prepare returned a
     * consent intent, and it connects only on RESULT_OK, so a denial does nothing.
     */
    private val vpnConsentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) VpnConnectionService.connect(this)
    }
    /**
     * The grant result is ignored; requestConnect goes on to VPN consent without waiting, so a
     * denial only leaves notifications unpermitted.
     */
    private val notifPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // A VPN profile tapped to import — set from the VIEW intent (cold start + onNewIntent), consumed
    // by the composable (which has the ViewModel) to read the config and import it.
    private val pendingImport = mutableStateOf<Uri?>(null)

    /**
     * Delivered to an existing instance; setIntent keeps getIntent current, and a VIEW Uri
     * overwrites any import that is still pending.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.action == Intent.ACTION_VIEW) pendingImport.value = intent.data
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The launching intent is not passed to onNewIntent, so a cold-start VIEW Uri is read
        // here; a null data Uri leaves nothing pending.
        if (intent?.action == Intent.ACTION_VIEW) pendingImport.value = intent.data
        setContent {
            FiniteVpnTheme {
                val vm: MainViewModel = viewModel()
                val snackbarHost = remember { SnackbarHostState() }

                // Import a tapped config whenever one arrives (cold start or onNewIntent) —
                // reads the content:// Uri and hands the text to the ViewModel.
                val importUri = pendingImport.value
                // Keyed on the Uri, so it reruns whenever a new one arrives, and it rereads the
                // state rather than the captured value. Any exception while opening or reading, or
                // a null stream, gives null, and blank text is skipped too. The field is reset to
                // null either way so the same Uri is not imported twice; that reset reruns the
                // effect, which then finds null and does nothing.
                LaunchedEffect(importUri) {
                    val uri = pendingImport.value
                    if (uri != null) {
                        val text = runCatching {
                            contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
                        }.getOrNull()
                        if (!text.isNullOrBlank()) vm.importConfig(text)
                        pendingImport.value = null
                    }
                }

                // Surface one-shot messages as snackbars.
                val pendingSnack = vm.snackbar
                // Keyed on the current message: it suspends until the snackbar is dismissed or
                // times out, then clears the message so recomposition does not show it again;
                // clearing changes the key and the rerun finds null.
                LaunchedEffect(pendingSnack) {
                    vm.snackbar?.let { message ->
                        snackbarHost.showSnackbar(message)
                        vm.consumeSnackbar()
                    }
                }

                // Unknown auth shows a spinner, signed out shows the login form with an MFA step
                // while a ticket is held, and signed in shows the current screen.
                Scaffold(Modifier.fillMaxSize(), snackbarHost = { SnackbarHost(snackbarHost) }) { inner ->
                    when (val auth = vm.authState) {
                        is AuthState.Unknown -> AuthLoading(Modifier.padding(inner))
                        is AuthState.SignedOut -> LoginScreen(
                            busy = vm.loginBusy,
                            error = vm.loginError,
                            mfaPending = vm.mfaTicket != null,
                            onSubmit = { e, p -> vm.login(e, p) },
                            onSubmitMfa = { code, emailFactor -> vm.submitMfa(code, emailFactor) },
                            onCancelMfa = { vm.cancelMfa() },
                            modifier = Modifier.padding(inner),
                        )
                        is AuthState.SignedIn -> when (vm.screen) {
                            // Connect goes through requestConnect for permission and consent,
                            // while disconnect goes straight to the service.
                            Screen.Home -> HomeScreen(
                                configState = vm.configState,
                                tunnelStatus = vm.tunnelStatus,
                                liveStatus = vm.liveStatus,
                                connectOnBoot = vm.connectOnBoot,
                                userEmail = auth.email,
                                onConnect = { requestConnect() },
                                onDisconnect = { VpnConnectionService.disconnect(this) },
                                onScanQr = { vm.navigate(Screen.QrScan) },
                                onImportConfig = { vm.importConfig(it) },
                                onClearConfig = { vm.clearConfig() },
                                onSetConnectOnBoot = { vm.applyConnectOnBoot(it) },
                                onOpenSplitTunnel = { vm.openSplitTunnel() },
                                onOpenDiagnostics = { vm.navigate(Screen.Diagnostics) },
                                onCheckUpdate = { vm.checkForUpdates(manual = true) },
                                onAutoConfigure = { vm.autoConfigure(manual = true) },
                                provisioning = vm.provisioning,
                                onSignOut = { vm.signOut() },
                                modifier = Modifier.padding(inner),
                            )
                            // A scanned code is imported the same way as pasted text, then
                            // navigation returns to Home.
                            Screen.QrScan -> QrScanScreen(
                                onResult = { vm.importConfig(it); vm.navigate(Screen.Home) },
                                onBack = { vm.navigate(Screen.Home) },
                            )
                            // Each mode switch or per-package add or remove is sent to the
                            // ViewModel as it happens.
                            Screen.SplitTunnel -> SplitTunnelScreen(
                                mode = vm.splitMode,
                                selected = vm.splitApps,
                                apps = vm.installedApps,
                                loading = vm.appsLoading,
                                onModeChange = { vm.applySplitMode(it) },
                                onToggleApp = { pkg, add -> vm.toggleSplitApp(pkg, add) },
                                onBack = { vm.navigate(Screen.Home) },
                                modifier = Modifier.padding(inner),
                            )
                            // The device text is rebuilt from static build fields each time this
                            // screen recomposes.
                            Screen.Diagnostics -> DiagnosticsScreen(
                                device = deviceInfo(),
                                diagnostics = vm.diagnostics,
                                onClear = { vm.clearDiagnostics() },
                                onBack = { vm.navigate(Screen.Home) },
                                modifier = Modifier.padding(inner),
                            )
                        }
                    }

                    // Update prompt floats over the current screen when a newer build is available.
                    vm.updateInfo?.let { info ->
                        UpdateDialog(
                            info = info,
                            downloading = vm.updateDownloading,
                            onUpdate = { vm.startUpdate() },
                            onDismiss = { vm.dismissUpdate() },
                        )
                    }
                }
            }
        }
    }

    /**
     * On API 33 and later, asks for notification permission if it is not held, but does not wait
     * for the answer. VpnService.prepare returns null when this app already holds VPN consent, so
     * it connects at once; otherwise the system consent screen opens and the launcher's callback
     * connects only on approval.
     */
    private fun requestConnect() {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        val intent = VpnService.prepare(this)
        if (intent != null) vpnConsentLauncher.launch(intent) else VpnConnectionService.connect(this)
    }
}

/**
 * Full-size centred spinner shown while the sign-in status is still unknown.
 */
@Composable
private fun AuthLoading(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * Builds four lines. Version and package come from BuildConfig, device fields from Build.
 */
private fun deviceInfo(): String =
    buildString {
        append("FiniteVPN ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n")
        append("Package: ${BuildConfig.APPLICATION_ID}\n")
        append("Device: ${Build.MANUFACTURER} ${Build.MODEL}\n")
        // Only this last line has no trailing newline, so the text does not end with an empty
        // line.
        append("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
    }
