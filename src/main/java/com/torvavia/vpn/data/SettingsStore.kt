package com.torvavia.vpn.data

import android.content.Context

/** Plain (unencrypted) user settings: connect on boot and the per-app split-tunnel policy. */
class SettingsStore(context: Context) {

    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var connectOnBoot: Boolean
        get() = prefs.getBoolean(KEY_BOOT, false)
        set(value) { prefs.edit().putBoolean(KEY_BOOT, value).commit() }

    /** "off", "include" or "exclude", as ConfigRepository.applySplitTunnel reads it. */
    var splitMode: String
        get() = prefs.getString(KEY_SPLIT_MODE, "off") ?: "off"
        set(value) { prefs.edit().putString(KEY_SPLIT_MODE, value).commit() }

    var splitApps: Set<String>
        get() = prefs.getStringSet(KEY_SPLIT_APPS, null)?.toSet() ?: emptySet()
        set(value) { prefs.edit().putStringSet(KEY_SPLIT_APPS, value.toSet()).commit() }

    private companion object {
        const val KEY_BOOT = "connect_on_boot"
        const val KEY_SPLIT_MODE = "split_mode"
        const val KEY_SPLIT_APPS = "split_apps"
    }
}
