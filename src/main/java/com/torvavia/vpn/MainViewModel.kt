package com.torvavia.vpn

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvavia.vpn.auth.AuthRepository
import com.torvavia.vpn.auth.LoginResult
import com.torvavia.vpn.data.AppInfo
import com.torvavia.vpn.data.ConfigRepository
import com.torvavia.vpn.data.InstalledApps
import com.torvavia.vpn.data.SettingsStore
import com.torvavia.vpn.net.ExitIpRepository
import com.torvavia.vpn.tunnel.TunnelManager
import com.torvavia.vpn.tunnel.TunnelStatus
import com.torvavia.vpn.tunnel.VpnConnectionService
import com.torvavia.vpn.update.AppInstaller
import com.torvavia.vpn.update.UpdateInfo
import com.torvavia.vpn.update.UpdateRepository
import com.torvavia.vpn.util.DiagnosticsLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val configRepo = ConfigRepository(app)
    private val authRepo = AuthRepository(app)
    private val exitIpRepo = ExitIpRepository()
    private val updateRepo = UpdateRepository()
    private val settings = SettingsStore(app)

    var screen by mutableStateOf(Screen.Home)
        private set

    var configState by mutableStateOf<ConfigState>(ConfigState.None)
        private set

    var snackbar by mutableStateOf<String?>(null)
        private set

    var tunnelStatus by mutableStateOf<TunnelStatus>(TunnelStatus.Disconnected)
        internal set

    var liveStatus by mutableStateOf(LiveStatus())
        private set

    /** Whether the tunnel should be brought up automatically on boot. */
    var connectOnBoot by mutableStateOf(settings.connectOnBoot)
        private set

    // ---- Split tunnel ----
    var splitMode by mutableStateOf(settings.splitMode)
        private set
    var splitApps by mutableStateOf(settings.splitApps)
        private set
    var installedApps by mutableStateOf<List<AppInfo>>(emptyList())
        private set
    var appsLoading by mutableStateOf(false)
        private set

    var diagnostics by mutableStateOf<List<String>>(emptyList())
        internal set

    // ---- Update ----
    var updateInfo by mutableStateOf<UpdateInfo?>(null)
        private set
    var updateDownloading by mutableStateOf(false)
        private set

    var authState by mutableStateOf<AuthState>(AuthState.Unknown)
        private set

    // Sign-in flow state
    var loginBusy by mutableStateOf(false)
        private set
    var loginError by mutableStateOf<String?>(null)
        private set
    /** Non-null while an MFA challenge is pending (the MFA ticket from the server). */
    var mfaTicket by mutableStateOf<String?>(null)
        private set
    /** True while a tunnel config is being fetched/configured. */
    var provisioning by mutableStateOf(false)
        private set

    private var pollJob: Job? = null

    /** Convenience for screens that only care about "is a tunnel saved". */
    val hasConfig: Boolean get() = configState is ConfigState.Loaded

    init {
        // Runs synchronously before the session probe is launched, so hasConfig already reflects
        // any saved config when onSignedIn checks it.
        refreshConfig()

        // Mirror engine status and poll live stats while connected.
        viewModelScope.launch {
            TunnelManager.status.collect { status ->
                tunnelStatus = status
                // Only Connected keeps polling; every other status, including the initial
                // Disconnected, stops it and resets liveStatus.
                if (status is TunnelStatus.Connected) startPolling() else stopPolling()
            }
        }

        // Restore session on launch: probe silently, then (if signed in) ensure a
        // tunnel config exists. Drops to sign-in if the session is gone.
        viewModelScope.launch {
            val email = authRepo.checkSession()
            if (email != null) {
                onSignedIn(email)
            } else {
                authState = AuthState.SignedOut
            }
        }

        // Stream diagnostics log lines into UI state.
        viewModelScope.launch { DiagnosticsLog.lines.collect { diagnostics = it } }

        // Silent update check on launch.
        checkForUpdates(manual = false)
    }

    /** Check for updates. [manual] reports when already on the latest version. */
    fun checkForUpdates(manual: Boolean) {
        viewModelScope.launch {
            val info = updateRepo.check(BuildConfig.VERSION_CODE)
            updateInfo = info
            if (manual && info == null) snackbar = "You're on the latest version"
        }
    }

    fun startUpdate() {
        // Does nothing when no update is known.
        val info = updateInfo ?: return
        viewModelScope.launch {
            // Cleared before installing, so the progress state ends whether or not the download
            // succeeded.
            updateDownloading = true
            val file = updateRepo.download(getApplication(), info)
            updateDownloading = false
            if (file != null) {
                AppInstaller.install(getApplication(), file)
            } else {
                snackbar = "Download failed"
            }
        }
    }

    fun dismissUpdate() { updateInfo = null }

    // ---- Split tunnel ----

    /** Open the Split Tunnel screen and load the app list (once). */
    fun openSplitTunnel() {
        navigate(Screen.SplitTunnel)
        // appsLoading is set before launching, so reopening the screen mid-load starts no second
        // load. An empty result is loaded again on the next open.
        if (installedApps.isEmpty() && !appsLoading) {
            appsLoading = true
            viewModelScope.launch {
                installedApps = InstalledApps.load(getApplication())
                appsLoading = false
            }
        }
    }

    fun applySplitMode(mode: String) {
        settings.splitMode = mode
        splitMode = mode
    }

    fun toggleSplitApp(packageName: String, enabled: Boolean) {
        // Builds from the stored set and persists it before updating UI state, so both hold the
        // same set.
        val next = settings.splitApps.toMutableSet()
        if (enabled) next.add(packageName) else next.remove(packageName)
        settings.splitApps = next
        splitApps = next
    }

    /** Clear the diagnostics log. */
    fun clearDiagnostics() = DiagnosticsLog.clear()

    /** Persist the connect-on-boot toggle. */
    fun applyConnectOnBoot(enabled: Boolean) {
        settings.connectOnBoot = enabled
        connectOnBoot = enabled
    }

    /** Refresh live stats + public IP while connected. */
    private fun startPolling() {
        // Status can report Connected more than once, and this guard keeps a single poll loop
        // running.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            var tick = 0
            while (isActive) {
                val stats = TunnelManager.statistics()
                // A null statistics result keeps the previous counters instead of zeroing them.
                liveStatus = liveStatus.copy(
                    rxBytes = stats?.rxBytes ?: liveStatus.rxBytes,
                    txBytes = stats?.txBytes ?: liveStatus.txBytes,
                    lastHandshakeEpochMillis = stats?.lastHandshakeEpochMillis
                        ?: liveStatus.lastHandshakeEpochMillis,
                    connectedSince = TunnelManager.connectedSince,
                )
                // Refresh the public exit IP every ~8s.
                if (tick % 4 == 0) {
                    // Tick 0 also fetches, so the exit IP is looked up as soon as polling starts,
                    // then every 4 ticks × 2000 ms = 8 s. exitIpChecked marks that a lookup finished
                    // even when ip is null.
                    val ip = exitIpRepo.fetch()
                    liveStatus = liveStatus.copy(exitIp = ip, exitIpChecked = true)
                }
                tick++
                delay(2000)
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        // Resetting clears stale counters and exit IP, so nothing from the last session shows
        // after disconnect.
        liveStatus = LiveStatus()
    }

    // ---- Navigation ----

    fun navigate(target: Screen) { screen = target }

    fun importConfig(text: String): Boolean {
        // Parsing before saving means invalid text never overwrites the stored config.
        ConfigRepository.parse(text)
            .onSuccess {
                configRepo.saveRaw(text)
                refreshConfig()
                snackbar = "Configuration imported"
            }
            .onFailure {
                snackbar = "Invalid WireGuard config: ${it.message ?: "could not parse"}"
                // onFailure is inline, so this returns false from importConfig itself.
                return false
            }
        return true
    }

    fun clearConfig() {
        configRepo.clear()
        refreshConfig()
        snackbar = "Configuration removed"
    }

    // ---- Authentication ----

    /** Submit email/password. */
    fun login(email: String, password: String) {
        loginError = null
        loginBusy = true
        viewModelScope.launch {
            when (val result = authRepo.login(email, password)) {
                is LoginResult.Success -> {
                    // Prefers the email returned by the server and falls back to the trimmed
                    // input.
                    onSignedIn(result.email ?: email.trim())
                }
                is LoginResult.MfaRequired -> mfaTicket = result.ticket
                LoginResult.InvalidCredentials -> loginError = "Invalid email or password"
                is LoginResult.Error -> loginError = result.message
            }
            // Cleared after every result branch, including errors.
            loginBusy = false
        }
    }

    /** Submit the MFA code (or a recovery code) for the pending MFA ticket. */
    fun submitMfa(code: String, isRecovery: Boolean) {
        // Does nothing unless an MFA challenge is pending.
        val ticket = mfaTicket ?: return
        loginError = null
        loginBusy = true
        viewModelScope.launch {
            when (val result = authRepo.submitMfa(ticket, code, isRecovery)) {
                is LoginResult.Success -> {
                    // The MFA result carries no email here, so it is taken from a fresh session
                    // probe. It falls back to an empty string if that probe returns nothing.
                    onSignedIn(authRepo.checkSession() ?: "")
                }
                LoginResult.InvalidCredentials -> loginError = "Invalid code"
                is LoginResult.Error -> loginError = result.message
                is LoginResult.MfaRequired -> loginError = "Additional verification required"
            }
            loginBusy = false
        }
    }

    /** Back out of the MFA step and return to the email/password form. */
    fun cancelMfa() { mfaTicket = null; loginError = null }

    /** Sign out: drop any live tunnel, end the session, return to sign-in. */
    fun signOut() {
        // Disconnect is requested only while connected or still changing state.
        if (tunnelStatus.isConnected || tunnelStatus.isBusy) {
            VpnConnectionService.disconnect(getApplication())
        }
        authRepo.signOut()
        mfaTicket = null
        loginError = null
        authState = AuthState.SignedOut
    }

    private fun onSignedIn(email: String) {
        authState = AuthState.SignedIn(email)
        // Clearing the ticket leaves the MFA step once sign-in succeeds.
        mfaTicket = null
        // Provision a config silently when none is saved yet.
        if (!hasConfig) autoConfigure()
    }

    /** Provision a fresh config from the server. [manual] adds confirmation toasts. */
    fun autoConfigure(manual: Boolean = false) {
        // provisioning is set before the coroutine starts, so repeated calls cannot start a second
        // provisioning run.
        if (provisioning) return
        if (authState !is AuthState.SignedIn) {
            if (manual) snackbar = "Sign in to ExampleCorp first."
            return
        }
        provisioning = true
        viewModelScope.launch {
            val raw = authRepo.provisionConfig()
            // A missing or unparsable server response leaves the existing config untouched.
            // Without manual, the failure is silent.
            if (raw != null && ConfigRepository.parse(raw).isSuccess) {
                configRepo.saveRaw(raw)
                refreshConfig()
                snackbar = if (manual) "Configuration refreshed" else "Configured automatically"
            } else if (manual) {
                snackbar = "Couldn't fetch your config. Check your connection and try again."
            }
            // Reached on both success and failure, so a later call is not blocked.
            provisioning = false
        }
    }

    fun consumeSnackbar() { snackbar = null }

    private fun refreshConfig() {
        configState = configRepo.parsed()?.let { ConfigState.Loaded(configRepo.summary(it)) }
            ?: ConfigState.None
    }
}
