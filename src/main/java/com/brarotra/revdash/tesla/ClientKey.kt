/*
 * Holds a P-256 client key pair and turns a vehicle's public key into a 16-byte session key. A key
 * pair is either generated fresh or rebuilt from stored PKCS#8 private bytes plus the saved public
 * bytes, which are not checked against each other. Public keys travel as 65-byte uncompressed
 * points: encodePublic builds them from a Java key, and sharedKey parses the vehicle's copy back
 * into a point before ECDH.
 */
package com.brarotra.revdash.tesla

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.KeyAgreement

/** P-256 client identity: the private key and the uncompressed public key bytes. */
class ClientKey(val `private`: PrivateKey, val publicBytes: ByteArray) {

    /**
     * Only the private half is exported, so publicBytes must be stored separately for fromPkcs8.
     */
    fun exportPkcs8(): ByteArray = `private`.encoded

    /** Shared session key K = SHA1(ECDH(priv, vehiclePub))[0:16]. */
    fun sharedKey(vehiclePublic: ByteArray): ByteArray {
        require(vehiclePublic.size == 65 && vehiclePublic[0] == 0x04.toByte()) { "bad vehicle key" }
        // Reuses the private key's curve parameters so the peer point lies on the same curve.
        val params = (`private` as ECPrivateKey).params
        // BigInteger(1, …) reads each 32-byte half as unsigned, so a coordinate with its top bit
        // set stays positive.
        val point = ECPoint(
            BigInteger(1, vehiclePublic.copyOfRange(1, 33)),
            BigInteger(1, vehiclePublic.copyOfRange(33, 65)),
        )
        val peer = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(`private`)
        ka.doPhase(peer, true)
        val shared = ka.generateSecret() // 32-byte x-coordinate
        val h = MessageDigest.getInstance("SHA-1").digest(shared)
        // SHA-1 yields 20 bytes; only the first 16 are kept.
        return h.copyOf(16)
    }

    companion object {
        /** Fresh P-256 keypair. */
        fun generate(): ClientKey {
            val kpg = KeyPairGenerator.getInstance("EC")
            kpg.initialize(ECGenParameterSpec("secp256r1"))
            return from(kpg.generateKeyPair())
        }

        fun from(kp: KeyPair): ClientKey =
            ClientKey(kp.private, encodePublic(kp.public as ECPublicKey))

        fun fromPkcs8(pkcs8: ByteArray, publicBytes: ByteArray): ClientKey {
            val priv = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
            return ClientKey(priv, publicBytes)
        }

        private fun encodeCoordinate(integer: BigInteger): ByteArray {
            var b = integer.toByteArray()
            // toByteArray is two's complement, so a coordinate with its top bit set comes out as
            // 33 bytes with a leading zero, and keeping the last 32 drops it.
            if (b.size > 32) b = b.copyOfRange(b.size - 32, b.size) // strip sign byte
            // Shorter values are left-padded with zeros, e.g. a 31-byte coordinate gains one zero
            // byte, so X and Y each fill exactly 32 bytes.
            return ByteArray(32 - b.size) + b
        }

        /** 0x04 || X(32) || Y(32) — uncompressed SECG form. */
        fun encodePublic(k: ECPublicKey): ByteArray =
            byteArrayOf(0x04) + encodeCoordinate(k.w.affineX) + encodeCoordinate(k.w.affineY)
    }
}
