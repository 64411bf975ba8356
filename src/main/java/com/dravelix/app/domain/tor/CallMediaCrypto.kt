/*
 * Provides per-call AES-256-GCM media encryption. A random key is generated, shared as Base64 and
 * shown as a short SHA-256 fingerprint, and encrypt and decrypt then handle individual frames.
 * Each encrypted frame carries its own random IV at the front, so decrypt needs only the key and
 * the frame bytes.
 */
package com.dravelix.app.domain.tor

import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Per-call AES-GCM media encryption with a random 256-bit key. Encrypted frames are laid out as
 * a fresh 12-byte IV followed by the ciphertext and its 16-byte GCM tag.
 */
object CallMediaCrypto {
    private const val ALGORITHM = "AES/GCM/NoPadding"
    private const val GCM_TAG_LENGTH_BITS = 128
    private const val GCM_IV_LENGTH_BYTES = 12
    private const val KEY_LENGTH_BYTES = 32

    /**
     * One shared SecureRandom supplies both the keys and the per-frame IVs.
     */
    private val secureRandom = SecureRandom()

    /** Generates a fresh 256-bit key. */
    fun generateKey(): ByteArray = ByteArray(KEY_LENGTH_BYTES).also(secureRandom::nextBytes)

    fun keyToBase64(key: ByteArray): String = Base64.encodeToString(key, Base64.NO_WRAP)

    fun keyFromBase64(base64: String): ByteArray = Base64.decode(base64, Base64.NO_WRAP)

    /**
     * A short human-verifiable fingerprint of the key: the first 8 hex characters (32 bits) of its
     * SHA-256 digest.
     */
    fun fingerprint(key: ByteArray): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256").digest(key)
        // Each byte becomes two lowercase hex digits, so take(8) keeps the first 4 digest bytes.
        return digest.joinToString("") { "%02x".format(it) }.take(8)
    }

    /** Returns [IV (12 bytes)] + [ciphertext + 16-byte GCM tag]. */
    fun encrypt(key: ByteArray, plaintext: ByteArray): ByteArray {
        // A new random IV is drawn on every call because GCM must never reuse an IV with the same
        // key.
        val iv = ByteArray(GCM_IV_LENGTH_BYTES).also(secureRandom::nextBytes)
        val cipher = Cipher.getInstance(ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        val ciphertext = cipher.doFinal(plaintext)
        // A 100-byte plaintext yields 12 + 100 + 16 = 128 bytes.
        return iv + ciphertext
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun decrypt(key: ByteArray, framed: ByteArray): ByteArray {
        // Any frame of 13 bytes or more passes here. A frame shorter than the IV plus the 16-byte
        // tag, a wrong key or altered bytes makes doFinal throw instead.
        require(framed.size > GCM_IV_LENGTH_BYTES) { "Encrypted frame too short to contain an IV" }
        val iv = framed.copyOfRange(0, GCM_IV_LENGTH_BYTES)
        val ciphertext = framed.copyOfRange(GCM_IV_LENGTH_BYTES, framed.size)
        val cipher = Cipher.getInstance(ALGORITHM)
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        return cipher.doFinal(ciphertext)
    }
}
