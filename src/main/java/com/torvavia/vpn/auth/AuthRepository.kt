package com.torvavia.vpn.auth

import android.content.Context
import com.torvavia.vpn.net.serverUrl
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Account sign-in, session check and VPN config provisioning. The account session is kept in a
 * PersistentCookieJar-backed OkHttp client, which replays it on every call, so a valid session is
 * what authorizes provisioning.
 * All calls run on Dispatchers.IO.
 */
class AuthRepository(context: Context) {

    val cookieJar = PersistentCookieJar(context)

    /**
     * Unknown fields in server responses are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // 20s connect/read timeouts.
    private val client = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** POST /api/login. Session cookies are captured by the cookie jar. */
    suspend fun login(email: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        val body = json.encodeToString(LoginRequest.serializer(), LoginRequest(email.trim(), password))
            .toRequestBody(JSON_MEDIA)
        val request = Request.Builder().url("$BASE/api/login").post(body).build()
        try {
            client.newCall(request).execute().use { resp ->
                when {
                    // 401 must be checked before isSuccessful, which is false for it too.
                    resp.code == 401 -> LoginResult.InvalidCredentials
                    !resp.isSuccessful -> LoginResult.Error("Sign-in failed (HTTP ${resp.code})")
                    else -> {
                        val parsed = resp.body?.string()?.let {
                            // A malformed or empty body parses to null and ends as "Unexpected
                            // sign-in response".
                            runCatching { json.decodeFromString(LoginResponse.serializer(), it) }.getOrNull()
                        }
                        when {
                            // MFA takes precedence over "ok", but only with a non-blank ticket; a
                            // blank ticket falls through to the "ok" check.
                            parsed?.mfa_required == true && !parsed.ticket.isNullOrBlank() ->
                                LoginResult.MfaRequired(parsed.ticket)
                            // The reported email is trimmed, matching what was sent.
                            parsed?.ok == true -> LoginResult.Success(email.trim())
                            else -> LoginResult.Error("Unexpected sign-in response")
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            LoginResult.Error(e.message ?: "Network error")
        }
    }

    /** POST /api/login/mfa with the [ticket] from [login]. 401 → wrong code. */
    suspend fun submitMfa(ticket: String, code: String, isRecovery: Boolean): LoginResult = withContext(Dispatchers.IO) {
        val req = MfaRequest(
            ticket = ticket,
            code = if (isRecovery) null else code.trim(),
            recovery_code = if (isRecovery) code.trim() else null,
        )
        val body = json.encodeToString(MfaRequest.serializer(), req).toRequestBody(JSON_MEDIA)
        val request = Request.Builder().url("$BASE/api/login/mfa").post(body).build()
        try {
            client.newCall(request).execute().use { resp ->
                when {
                    resp.code == 401 -> LoginResult.Error("Invalid code")
                    !resp.isSuccessful -> LoginResult.Error("Verification failed (HTTP ${resp.code})")
                    else -> LoginResult.Success(null)
                }
            }
        } catch (e: Throwable) {
            LoginResult.Error(e.message ?: "Network error")
        }
    }

    /**
     * GET /api/me with the existing session. Returns the signed-in email (empty if the response
     * carries none), or null if there is no valid session, the server rejects it or the request
     * fails — callers treat null as "show the login screen".
     */
    suspend fun checkSession(): String? = withContext(Dispatchers.IO) {
        // Without a stored session, this returns null without a network call.
        if (!cookieJar.hasValidSession()) return@withContext null
        val request = Request.Builder().url("$BASE/api/me").get().build()
        try {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val obj = resp.body?.string()?.let {
                    runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull()
                }
                // An empty string, not null, means the session is valid but no email was found, so
                // callers stay signed in.
                extractEmail(obj) ?: ""
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * POST [PROVISION_URL] with an empty JSON body, authorized by the account session cookie
     * replayed by [cookieJar]. Returns the wg-quick `conf` text on success, null on any failure.
     */
    suspend fun provisionConfig(): String? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(PROVISION_URL)
            .post(EMPTY_JSON.toRequestBody(JSON_MEDIA))
            .build()
        try {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val text = resp.body?.string() ?: return@withContext null
                val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
                // The config is accepted only if it contains an "[Interface]" section, so a
                // missing, non-string or unrelated "conf" value yields null like any other
                // failure.
                obj?.get("conf")?.jsonPrimitive?.content?.takeIf { it.contains("[Interface]") }
            }
        } catch (e: Throwable) {
            null
        }
    }

    /** Drops all persisted account cookies. */
    fun signOut() {
        // After this, checkSession returns null before any request is made.
        cookieJar.clear()
    }

    private fun extractEmail(obj: JsonObject?): String? {
        if (obj == null) return null
        // A top-level "email" wins over "user.email". A non-primitive value throws here, which the
        // caller's catch turns into null.
        obj["email"]?.let { return it.jsonPrimitive.content }
        val user = obj["user"] as? JsonObject
        user?.get("email")?.let { return it.jsonPrimitive.content }
        return null
    }

    companion object {
        private val BASE = serverUrl("https://accounts.vpnservice.example")
        private val PROVISION_URL = serverUrl("https://vpn.vpnservice.example/provision")
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        private const val EMPTY_JSON = "{}"
    }
}
