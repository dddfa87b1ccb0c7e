package com.torvavia.vpn

import com.torvavia.vpn.auth.AuthRepository
import com.torvavia.vpn.auth.LoginResult
import com.torvavia.vpn.auth.PersistentCookieJar
import com.torvavia.vpn.data.ConfigRepository
import com.torvavia.vpn.data.ConfigSummary
import com.torvavia.vpn.stubs.Host
import com.torvavia.vpn.tunnel.TunnelManager
import com.torvavia.vpn.tunnel.TunnelStats
import com.torvavia.vpn.tunnel.TunnelStatus
import com.torvavia.vpn.update.UpdateRepository
import com.wireguard.android.backend.ShadowGoBackend
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowVpnService

/** The rules, branches and error paths that the jobs rest on; the servers answer what each case needs. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Host gets no accounts, so it never starts StandInServer, and MockWebServer stays the only
     * server the app talks to.
     */
    @get:Rule val host = Host()

    private val key = "PrivateKey = yAup8SN+mJEFao15oed8vzBId+xv2aVTQvLJtJ7mBbs="
    /**
     * The config has two peers, so the tests can check that split rules keep every peer and that
     * statistics are combined across peers.
     */
    private val twoPeers = "[Interface]\n$key\nAddress = 10.0.0.2/32\n\n" +
        "[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\nAllowedIPs = 10.0.0.0/24\n\n" +
        "[Peer]\nPublicKey = TrMvSoP4jYQlY6RIzBgbssQqY3vxI2Pi+y71lOWWXX0=\nAllowedIPs = 0.0.0.0/0"

    companion object {
        // The app reads its server URLs once, so one server answers every case of this class.
        val server by lazy { MockWebServer().apply { start(); System.setProperty("finitevpn.server", url("/").toString()) } }
    }

    /**
     * Touching the lazy property starts the server and sets finitevpn.server before any test body
     * builds a repository that reads the URL.
     */
    @Before fun pointTheAppAtTheServer() { server }

    /**
     * MockWebServer hands out queued responses in order, so each reply must be queued before the
     * call that consumes it. A reply that no call consumes would be handed to the next request,
     * even one made in a later test.
     */
    private fun reply(code: Int, body: String = "", cookie: String? = null) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body).apply { cookie?.let { addHeader("Set-Cookie", it) } })

    @Test fun configTextIsParsedAndSplitRulesApplied() {
        assertTrue(ConfigRepository.parse("not a config").isFailure)
        assertTrue(ConfigRepository.parse("[Interface]\nAddress = 10.0.0.2/32").isFailure)
        val base = ConfigRepository.parse(twoPeers).getOrThrow()
        // With mode "off", or with no apps listed, applySplitTunnel returns the very same Config
        // object, which is why assertSame is used rather than equality.
        assertSame(base, ConfigRepository.applySplitTunnel(base, "off", setOf("a.b")))
        assertSame(base, ConfigRepository.applySplitTunnel(base, "include", emptySet()))
        assertEquals(setOf("a.b"), ConfigRepository.applySplitTunnel(base, "include", setOf("a.b")).`interface`.includedApplications)
        val excluded = ConfigRepository.applySplitTunnel(base, "exclude", setOf("a.b"))
        assertEquals(setOf("a.b"), excluded.`interface`.excludedApplications)
        assertEquals(base.peers, excluded.peers)
        val bare = ConfigRepository.parse("[Interface]\n$key").getOrThrow()
        // A config with only a private key has no address, DNS, endpoint or peer, so every summary
        // field falls back to the dash.
        assertEquals(ConfigSummary("—", "—", "—", "—"), ConfigRepository(host.app).summary(bare))
    }

    @Test fun signInAnswersMapToResults() = runBlocking {
        val auth = AuthRepository(host.app)
        reply(401)
        assertEquals(LoginResult.InvalidCredentials, auth.login("a@b.c", "x"))
        reply(503)
        assertEquals(LoginResult.Error("Sign-in failed (HTTP 503)"), auth.login("a@b.c", "x"))
        reply(200, """{"ok":true,"mfa_required":true,"ticket":" "}""")
        // An answer with ok true counts as success even when it also asks for a second step, and
        // the email comes back trimmed.
        assertEquals(LoginResult.Success("a@b.c"), auth.login(" a@b.c ", "x"))
        reply(200, "not json")
        assertEquals(LoginResult.Error("Unexpected sign-in response"), auth.login("a@b.c", "x"))
    }

    @Test fun sessionProbeAndProvisioningNeedTheSessionAndAValidReply() = runBlocking {
        val auth = AuthRepository(host.app)
        val asked = server.requestCount
        // With no session cookie stored, the probe returns null without sending any request, so
        // the request count stays the same.
        assertNull(auth.checkSession())
        assertEquals(asked, server.requestCount)
        reply(200, """{"ok":true}""", "session=s1; Path=/")
        auth.login("a@b.c", "x")
        reply(200, """{"user":{"email":"u@b.c"}}""")
        assertEquals("u@b.c", auth.checkSession())
        // When the answer has both fields, the top-level email is chosen over user.email.
        reply(200, """{"email":"e@b.c","user":{"email":"u@b.c"}}""")
        assertEquals("e@b.c", auth.checkSession())
        reply(401)
        assertNull(auth.checkSession())
        reply(200, """{"conf":"$key"}""")
        assertNull(auth.provisionConfig())
        auth.signOut()
        assertNull(auth.checkSession())
    }

    @Test fun cookieJarKeepsLiveCookiesAcrossInstances() {
        val url = "https://accounts.example/".toHttpUrl()
        PersistentCookieJar(host.app).saveFromResponse(url, listOf(Cookie.parse(url, "session=a; Max-Age=600")!!, Cookie.parse(url, "gone=b; Max-Age=0")!!))
        val jar = PersistentCookieJar(host.app)
        assertEquals(listOf("session=a"), jar.loadForRequest(url).map { "${it.name}=${it.value}" })
        assertTrue(jar.loadForRequest("https://other.example/".toHttpUrl()).isEmpty())
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "session=c; Max-Age=1")!!))
        assertEquals(listOf("c"), jar.loadForRequest(url).map { it.value })
        // Sleeping for 1100 ms outlasts the one-second Max-Age, so the replaced session cookie has
        // expired.
        Thread.sleep(1100)
        assertFalse(jar.hasValidSession())
        // This cookie has no Max-Age. After clear(), a new jar on the same storage still reports
        // no valid session.
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "session=d")!!))
        jar.clear()
        assertFalse(PersistentCookieJar(host.app).hasValidSession())
    }

    @Test fun tunnelFailuresEndInErrorAndTheNewestHandshakeWins() {
        val config = ConfigRepository.parse(twoPeers).getOrThrow()
        // Consent has not been granted yet, so the shadow's VpnService.prepare check throws, and
        // the status ends up as Error. Passing null to setPrepareResult stands for granted
        // consent.
        TunnelManager.bringUp(config)
        assertTrue(TunnelManager.status.value is TunnelStatus.Error)
        ShadowVpnService.setPrepareResult(null)
        // The list holds received bytes, sent bytes and the last handshake time.
        ShadowGoBackend.traffic[config.peers[0].publicKey] = listOf(10L, 1L, 1000L)
        ShadowGoBackend.traffic[config.peers[1].publicKey] = listOf(20L, 2L, 5000L)
        TunnelManager.bringUp(config)
        // Traffic is summed across peers (10+20 = 30, 1+2 = 3), while the handshake is the newest
        // one, max(1000, 5000) = 5000.
        assertEquals(TunnelStats(30, 3, 5000), TunnelManager.statistics())
        TunnelManager.bringDown()
        assertNull(TunnelManager.statistics())
    }

    @Test fun updateFeedOffersOnlyNewerBuilds() = runBlocking {
        val repo = UpdateRepository()
        for (version in listOf(3, 4)) {
            reply(200, """{"versionCode":$version}""")
            // Feed entries with a versionCode of 3 or 4, lower than or equal to the installed 4,
            // give null.
            assertNull(repo.check(4))
        }
        reply(200, """{"versionCode":5,"versionName":"1.2.0","url":"${server.url("/apk")}"}""")
        val info = repo.check(4)!!
        reply(200, "{oops")
        // A body that is not valid JSON gives null rather than an exception.
        assertNull(repo.check(4))
        reply(200, "APK")
        assertEquals("APK", repo.download(host.app, info)!!.readText())
        reply(404)
        // The download URL saved in info now gets a 404, so download gives null instead of a file.
        assertNull(repo.download(host.app, info))
    }

    @Test fun onlyTheServicesOwnAddressCountsAsItsServer() {
        assertTrue(LiveStatus(exitIp = "203.0.113.10").isFiniteVps)
        assertFalse(LiveStatus(exitIp = "127.0.0.1").isFiniteVps)
    }
}
