// Stand-in for the service's servers, which can't be had here: accounts (sign-in, two-step,
// /api/me), provisioning, the update feed and the exit-address echo, on 127.0.0.1 with the JDK's
// HTTP server. It serves the accounts and the update that its caller gives, and points the app at
// itself through the finitevpn.server system property (see net/ServerUrl.kt).
package com.torvavia.vpn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.torvavia.vpn.auth.LoginRequest
import com.torvavia.vpn.auth.MfaRequest
import com.torvavia.vpn.update.UpdateInfo
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object StandInServer {
    /** An account; one with a [code] signs in in two steps, where each recovery code works once. */
    class Account(val email: String, val password: String, val code: String? = null, vararg recoveryCodes: String) {
        val unusedRecoveryCodes: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { addAll(recoveryCodes) }
    }

    /** The build the update feed offers, with its APK bytes; null answers 404. */
    @Volatile var update: Pair<UpdateInfo, ByteArray>? = null

    lateinit var url: String
        private set

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tickets = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, Account>()
    private val serverKey = KeyPair()
    private val hosts = AtomicInteger()
    private val json = Json { ignoreUnknownKeys = true }
    private var server: HttpServer? = null

    /** Serves [given] from now on; the sessions, tickets and update of an earlier run are dropped. */
    @Synchronized
    fun start(vararg given: Account) {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/") { handle(it) }
                start()
            }
            url = "http://127.0.0.1:${server!!.address.port}"
            System.setProperty("finitevpn.server", url)
        }
        accounts.clear(); tickets.clear(); sessions.clear(); update = null
        given.forEach { accounts[it.email] = it }
    }

    private fun handle(ex: HttpExchange) = try {
        val body = ex.requestBody.readBytes().decodeToString()
        val session = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }.firstOrNull { it.startsWith("session=") }?.let { sessions[it.removePrefix("session=")] }
        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "POST /api/login" -> {
                val req = json.decodeFromString(LoginRequest.serializer(), body)
                val account = accounts[req.email]?.takeIf { it.password == req.password }
                when {
                    account == null -> send(ex, 401, """{"ok":false,"error":"invalid credentials"}""")
                    account.code == null -> signIn(ex, account)
                    else -> {
                        val ticket = UUID.randomUUID().toString()
                        tickets[ticket] = account
                        send(ex, 200, """{"ok":false,"mfa_required":true,"ticket":"$ticket"}""")
                    }
                }
            }
            "POST /api/login/mfa" -> {
                val req = json.decodeFromString(MfaRequest.serializer(), body)
                val account = tickets[req.ticket]
                if (account != null && ((req.code != null && req.code == account.code) ||
                        (req.recovery_code != null && account.unusedRecoveryCodes.remove(req.recovery_code)))
                ) {
                    tickets.remove(req.ticket)
                    signIn(ex, account)
                } else {
                    send(ex, 401, "{}")
                }
            }
            "GET /api/me" -> if (session == null) send(ex, 401, "{}") else send(ex, 200, buildJsonObject { put("email", session.email) }.toString())
            "POST /provision" -> if (session == null) send(ex, 401, "{}") else send(ex, 200, buildJsonObject { put("conf", freshConfig()) }.toString())
            "GET /android/latest.json" -> update?.let {
                send(ex, 200, json.encodeToString(UpdateInfo.serializer(), it.first.copy(url = "$url/android/update.apk")))
            } ?: send(ex, 404, "")
            "GET /android/update.apk" -> update?.let { send(ex, 200, it.second) } ?: send(ex, 404, "")
            "GET /ip" -> send(ex, 200, ex.remoteAddress.address.hostAddress)
            else -> send(ex, 404, "")
        }
    } finally {
        ex.close()
    }

    private fun signIn(ex: HttpExchange, account: Account) {
        val id = UUID.randomUUID().toString()
        sessions[id] = account
        ex.responseHeaders.add("Set-Cookie", "session=$id; Path=/; Max-Age=2592000; HttpOnly")
        send(ex, 200, """{"ok":true}""")
    }

    /** A wg-quick config with a new key pair and the next address of a small pool. */
    private fun freshConfig(): String {
        val keys = KeyPair()
        return """
            [Interface]
            PrivateKey = ${keys.privateKey.toBase64()}
            Address = 10.66.0.${2 + hosts.getAndIncrement() % 250}/32
            DNS = 10.66.0.1

            [Peer]
            PublicKey = ${serverKey.publicKey.toBase64()}
            Endpoint = 203.0.113.10:51820
            AllowedIPs = 0.0.0.0/0
        """.trimIndent()
    }

    private fun send(ex: HttpExchange, code: Int, body: String) = send(ex, code, body.encodeToByteArray())

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }
}
