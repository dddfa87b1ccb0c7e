package com.torvavia.vpn.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Encrypted key-value storage backed by the Android Keystore (AES-256-GCM).
 * The WireGuard private key lives inside the stored configuration, so it must
 * never be written to plain SharedPreferences or logs.
 */
object SecurePrefs {

    private const val FILE_NAME = "finitevpn_secure"

    @Volatile
    private var instance: SharedPreferences? = null

    /**
     * Double-checked locking builds a single instance, and the application context keeps it from
     * holding an Activity.
     */
    fun get(context: Context): SharedPreferences =
        instance ?: synchronized(this) {
            instance ?: build(context.applicationContext).also { instance = it }
        }

    /**
     * Changing the file name or key schemes makes previously stored values unreachable.
     */
    private fun build(ctx: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            ctx,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}
