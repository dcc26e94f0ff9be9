package com.brarotra.revdash.tesla

import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A signed-command session with the car. Owns the two things the client has
 * to keep itself: the increasing AEAD counter and the epoch clock. Session
 * state is held in memory only.
 */
class TeslaSession private constructor(
    private val key: ClientKey,
    private val vin: ByteArray,
    val domain: Int,
    private val sharedKey: ByteArray,
    private val vehiclePublic: ByteArray,
) {
    var counter = 0L
        private set
    var epoch = ByteArray(16)
        private set
    private var timeZeroMs = 0L
    private var setTime = 0L

    /** Fold a (possibly re-sent) SessionInfo in once its tag and the car's
     *  public key check out. A new epoch takes the car's counter; within the
     *  same epoch older info is ignored and the counter never goes back. */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun update(challenge: ByteArray, encodedInfo: ByteArray, tag: ByteArray, nowMs: Long): Boolean {
        // The tag is checked before parsing, so info that fails it never touches session state.
        if (!verifyTag(sharedKey, vin, challenge, encodedInfo, tag)) return false
        val info = SessionInfo.parse(encodedInfo)
        if (!info.publicKey.contentEquals(vehiclePublic)) return false
        applyInfo(info, nowMs)
        return true
    }

    private fun applyInfo(info: SessionInfo, nowMs: Long) {
        val sameEpoch = epoch.contentEquals(info.epoch)
        if (sameEpoch && setTime > info.clockTime) return  // older info, ignore
        if (!sameEpoch) counter = info.counter
        else if (counter < info.counter) counter = info.counter
        epoch = info.epoch.copyOf()
        setTime = info.clockTime
        // timeZeroMs is the local time when the car clock read 0, and clockTime is in seconds. At
        // nowMs 10_000 and clockTime 4 it is 6_000.
        timeZeroMs = nowMs - info.clockTime * 1000
    }

    /**
     * Seal a command payload with the session key and wrap it in a routable
     * frame addressed to [address].
     */
    fun encrypt(address: ByteArray, plaintext: ByteArray, nowMs: Long,
                expiresInMs: Long = 5_000, flags: Long = 2): Outgoing {
        // Incremented before sealing, so every command carries a counter above the previous one.
        counter += 1
        // Expiry is in seconds on the car's clock. With timeZeroMs 6_000, nowMs 12_000 and 5_000
        // ms this gives 11.
        val expiresAt = ((nowMs + expiresInMs) - timeZeroMs) / 1000
        val meta = Metadata()
            .add(Tag.SIGNATURE_TYPE, SigType.AES_GCM_PERSONALIZED)
            .add(Tag.DOMAIN, domain)
            .add(Tag.PERSONALIZATION, vin)
            .add(Tag.EPOCH, epoch)
            .addU32(Tag.EXPIRES_AT, expiresAt)
            .addU32(Tag.COUNTER, counter)
            .let { if (flags > 0) it.addU32(Tag.FLAGS, flags) else it }
        val aad = meta.serialize()
        val nonce = randomBytes(12)
        // The AAD is the SHA-256 of the serialized metadata, not the metadata itself, and decrypt
        // does the same.
        val out = gcm(Cipher.ENCRYPT_MODE, nonce, sha256(aad), plaintext)
        // JCE appends the 16-byte tag (128 bits, set in gcm) to the ciphertext, but the frame
        // carries them apart.
        val ciphertext = out.copyOf(out.size - 16)
        val tag = out.copyOfRange(out.size - 16, out.size)

        val requestId = randomBytes(16)
        val frame = routable(domain, address, requestId, flags) {
            bytes(10, ciphertext)
            msg(13) {
                msg(1) {
                    bytes(1, key.publicBytes)
                }
                msg(5) {
                    bytes(1, this@TeslaSession.epoch)
                    bytes(2, nonce)
                    uint(3, this@TeslaSession.counter)
                    fixed32(4, expiresAt)
                    bytes(5, tag)
                }
            }
        }
        // The request hash is 5, the same value as metadata field 0, followed by this command's
        // tag.
        return Outgoing(frame, requestId, byteArrayOf(SigType.AES_GCM_PERSONALIZED.toByte()) + tag)
    }

    /**
     * Open the car's reply and return its decrypted payload. A reply without
     * a GCM response is returned as it came. [requestHash] goes into the
     * authenticated data of the reply.
     */
    fun decrypt(msg: Routable, requestHash: ByteArray): ByteArray {
        val gcmResponse = msg.gcmResponse
            ?: return msg.payload ?: ByteArray(0)
        val aad = Metadata()
            .add(Tag.SIGNATURE_TYPE, SigType.AES_GCM_RESPONSE)
            .add(Tag.DOMAIN, msg.fromDomain)
            .add(Tag.PERSONALIZATION, vin)
            .addU32(Tag.COUNTER, gcmResponse.counter)
            .addU32(Tag.FLAGS, msg.flags)
            .add(Tag.REQUEST_HASH, requestHash)
            .addU32(Tag.FAULT, msg.fault.toLong())
            .serialize()
        // JCE expects the tag after the ciphertext, and doFinal throws if the tag does not match
        // the AAD and payload.
        val payload = (msg.payload ?: ByteArray(0)) + gcmResponse.tag
        return gcm(Cipher.DECRYPT_MODE, gcmResponse.nonce, sha256(aad), payload)
    }

    private fun gcm(mode: Int, nonce: ByteArray, aad: ByteArray, input: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(sharedKey, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
        }.doFinal(input)

    companion object {
        /**
         * Bond with the car: derive the session key from [key] and the car's
         * offered public key, and check the car's tag over the handshake with
         * it. Returns null when the tag doesn't match.
         */
        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
        fun fromHandshake(key: ClientKey, vin: String, domain: Int,
                          challenge: ByteArray, encodedInfo: ByteArray, tag: ByteArray,
                          nowMs: Long): TeslaSession? {
            val info = SessionInfo.parse(encodedInfo)
            val shared = key.sharedKey(info.publicKey)
            val vinBytes = vin.toByteArray(Charsets.US_ASCII)
            // The tag is checked with a key derived from the info's own public key, so it binds
            // that key.
            if (!verifyTag(shared, vinBytes, challenge, encodedInfo, tag)) return null
            return TeslaSession(key, vinBytes, domain, shared, info.publicKey).also {
                it.counter = info.counter
                it.epoch = info.epoch.copyOf()
                it.setTime = info.clockTime
                it.timeZeroMs = nowMs - info.clockTime * 1000
            }
        }

        /** HMAC over the metadata (vin, challenge) and the encoded session info,
         *  keyed with HMAC(k, "session info"). */
        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun sessionInfoTag(k: ByteArray, vin: ByteArray, challenge: ByteArray,
                           encodedInfo: ByteArray): ByteArray {
            // This is a separate HMAC key, so the tag key differs from the AES key k.
            val infoKey = hmacSha256(k, "session info".toByteArray())
            val meta = Metadata()
                .add(Tag.SIGNATURE_TYPE, SigType.HMAC)
                .add(Tag.PERSONALIZATION, vin)
                .add(Tag.CHALLENGE, challenge)
                .serialize()
            return hmacSha256(infoKey, meta, encodedInfo)
        }

        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        private fun verifyTag(sharedKey: ByteArray, vin: ByteArray, challenge: ByteArray,
                              sessionInfo: ByteArray, tag: ByteArray): Boolean =
            MessageDigest.isEqual(sessionInfoTag(sharedKey, vin, challenge, sessionInfo), tag)
    }
}
