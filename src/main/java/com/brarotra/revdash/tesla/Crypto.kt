/*
 * Small JDK crypto helpers: random bytes from one shared SecureRandom, SHA-256, HMAC-SHA256 over
 * several parts, and lowercase hex.
 */
package com.brarotra.revdash.tesla

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private val random = SecureRandom()

fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/** HMAC-SHA256 with [key] over [parts] in order. */
fun hmacSha256(key: ByteArray, vararg parts: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        // Updating part by part gives the same tag as one update over the parts joined end to end.
        parts.forEach { update(it) }
        doFinal()
    }

/** Lowercase hex, two characters a byte. */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
