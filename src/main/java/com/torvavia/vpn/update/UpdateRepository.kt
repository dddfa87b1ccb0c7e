package com.torvavia.vpn.update

import android.content.Context
import com.torvavia.vpn.net.serverUrl
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/** Reads the update feed and downloads the APK it names. */
class UpdateRepository {

    private val client = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    /** The feed's build when it is newer than [versionCode]; null when not, or on any failure. */
    suspend fun check(versionCode: Int): UpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(FEED_URL).build()).execute().use { resp ->
                if (resp.isSuccessful) json.decodeFromString(UpdateInfo.serializer(), resp.body!!.string()) else null
            }
        }.getOrNull()?.takeIf { it.versionCode > versionCode }
    }

    /** Saves the APK into cache/updates (shared by res/xml/file_paths.xml); null on failure. */
    suspend fun download(context: Context, info: UpdateInfo): File? = withContext(Dispatchers.IO) {
        runCatching {
            val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "update-${info.versionCode}.apk")
            client.newCall(Request.Builder().url(info.url).build()).execute().use { resp ->
                check(resp.isSuccessful) { "HTTP ${resp.code}" }
                file.outputStream().use { resp.body!!.byteStream().copyTo(it) }
            }
            file
        }.getOrNull()
    }

    private companion object {
        val FEED_URL = serverUrl("https://updates.vpnservice.example/android/latest.json")
    }
}
