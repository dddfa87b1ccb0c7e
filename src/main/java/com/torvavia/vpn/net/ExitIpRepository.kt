package com.torvavia.vpn.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Asks an echo endpoint which public address this device's traffic leaves from. */
class ExitIpRepository {

    private val client = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()

    /** The address as plain text, or null when the echo can't be reached or answers nothing. */
    suspend fun fetch(): String? = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(ECHO_URL).build()).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string()?.trim()?.ifEmpty { null } else null
            }
        }.getOrNull()
    }

    private companion object {
        val ECHO_URL = serverUrl("https://ip.vpnservice.example/ip")
    }
}
