package com.brarotra.revdash.net

/**
 * An address on the app's server. The system property revdash.server (for example
 * http://127.0.0.1:8808), when set, takes the place of the address's scheme and host; the path stays.
 */
fun server(url: String): String =
    System.getProperty("revdash.server")?.let { url.replaceFirst(Regex("^[a-z]+://[^/]+"), it.trimEnd('/')) } ?: url
