package com.torvavia.vpn.data

import android.content.Context
import android.content.SharedPreferences
import com.wireguard.config.Config
import com.wireguard.config.Interface
import java.io.BufferedReader
import java.io.StringReader

/**
 * Owns persistence of the single WireGuard profile and applies the per-app split-tunnel policy.
 * The raw .conf text is stored (encrypted) trimmed of surrounding whitespace; all structured
 * access goes through the WireGuard [Config] parser.
 */
class ConfigRepository(context: Context) {

    private val prefs: SharedPreferences = SecurePrefs.get(context)

    // ---- Config text ----

    fun saveRaw(conf: String) {
        // Surrounding whitespace is trimmed before storing, so whitespace-only input is stored as
        // "" and hasConfig() then reports false. commit() writes synchronously, so a following
        // loadRaw() sees the new text.
        prefs.edit().putString(KEY_CONF, conf.trim()).commit()
    }

    fun loadRaw(): String? = prefs.getString(KEY_CONF, null)

    fun clear() {
        prefs.edit().remove(KEY_CONF).commit()
    }

    fun hasConfig(): Boolean = !loadRaw().isNullOrBlank()

    /**
     * Unparseable stored text gives null here; the text itself stays stored until clear().
     */
    fun parsed(): Config? = loadRaw()?.let { parse(it).getOrNull() }

    /**
     * Returns the stored parsed [Config] with the given split-tunnel rules applied,
     * or null if no valid config is stored.
     */
    fun effectiveConfig(splitMode: String, splitApps: Set<String>): Config? {
        val base = parsed() ?: return null
        return applySplitTunnel(base, splitMode, splitApps)
    }

    fun summary(config: Config): ConfigSummary {
        val ifc = config.`interface`
        // Only the first peer is summarised; each missing or empty field shows as "—".
        val peer = config.peers.firstOrNull()
        return ConfigSummary(
            address = ifc.addresses.joinToString(", ") { it.toString() }.ifBlank { "—" },
            dns = ifc.dnsServers.joinToString(", ") { it.hostAddress ?: it.toString() }.ifBlank { "—" },
            endpoint = peer?.endpoint?.orElse(null)?.toString() ?: "—",
            allowedIps = peer?.allowedIps?.joinToString(", ") { it.toString() }
                ?.ifBlank { null } ?: "—"
        )
    }

    companion object {
        const val KEY_CONF = "wg_conf"

        /** Parses raw .conf text without persisting it. */
        fun parse(text: String): Result<Config> = runCatching {
            Config.parse(BufferedReader(StringReader(text)))
        }

        /**
         * Rebuilds the config with the given split-tunnel policy. "off" or an empty app set
         * keeps the config untouched so the default "tunnel all apps" behaviour is preserved;
         * if rebuilding fails, the original config is returned.
         */
        fun applySplitTunnel(base: Config, splitMode: String, splitApps: Set<String>): Config {
            // Any mode other than "include" or "exclude" still rebuilds the interface, just with
            // no app list.
            if (splitMode == "off" || splitApps.isEmpty()) return base
            return runCatching {
                val srcInterface = base.`interface`
                // Only the fields listed here are copied, so any app include/exclude lists already
                // in base are dropped and replaced by the ones below.
                val builder = Interface.Builder()
                    .setKeyPair(srcInterface.keyPair)
                    .addAddresses(srcInterface.addresses)
                    .addDnsServers(srcInterface.dnsServers)
                    .addDnsSearchDomains(srcInterface.dnsSearchDomains)
                // Listen port and MTU are optional and only set when the source config has them.
                srcInterface.listenPort.ifPresent { builder.setListenPort(it) }
                srcInterface.mtu.ifPresent { builder.setMtu(it) }
                if (splitMode == "include") builder.includeApplications(splitApps)
                else if (splitMode == "exclude") builder.excludeApplications(splitApps)
                // A failure from either builder, such as rejected app names, is caught and the
                // unmodified base config is returned.
                Config.Builder()
                    .setInterface(builder.build())
                    .addPeers(base.peers)
                    .build()
            }.getOrDefault(base)
        }
    }
}
