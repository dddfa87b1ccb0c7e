package com.torvavia.vpn.auth

import android.content.Context
import com.torvavia.vpn.data.SecurePrefs
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Keeps the account session cookies across launches. They are credentials, so they live in
 * [SecurePrefs]; expired cookies are dropped whenever the jar is read.
 */
class PersistentCookieJar(context: Context) : CookieJar {

    private val prefs = SecurePrefs.get(context)

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A new cookie replaces the stored one with the same name, domain and path.
        val kept = load().filterNot { old ->
            cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path }
        }
        store(kept + cookies)
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = load().filter { it.matches(url) }

    fun hasValidSession(): Boolean = load().isNotEmpty()

    fun clear() {
        prefs.edit().remove(KEY_COOKIES).commit()
    }

    /** Each entry is the cookie's domain, a newline, then the cookie in Set-Cookie form. */
    private fun load(): List<Cookie> {
        val now = System.currentTimeMillis()
        return prefs.getStringSet(KEY_COOKIES, null).orEmpty().mapNotNull {
            Cookie.parse("https://${it.substringBefore('\n')}/".toHttpUrl(), it.substringAfter('\n'))
        }.filter { it.expiresAt > now }
    }

    private fun store(cookies: List<Cookie>) {
        val now = System.currentTimeMillis()
        val entries = cookies.filter { it.expiresAt > now }.map { "${it.domain}\n$it" }.toSet()
        prefs.edit().putStringSet(KEY_COOKIES, entries).commit()
    }

    private companion object {
        const val KEY_COOKIES = "session_cookies"
    }
}
