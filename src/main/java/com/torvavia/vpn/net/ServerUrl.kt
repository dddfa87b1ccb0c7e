package com.torvavia.vpn.net

/**
 * The server URLs as given, unless the JVM system property finitevpn.server (for example
 * http://127.0.0.1:8080) is set: then it takes the place of their scheme and host.
 */
fun serverUrl(url: String): String =
    System.getProperty("finitevpn.server")?.let { url.replaceFirst(Regex("^https://[^/]+"), it.trimEnd('/')) } ?: url
