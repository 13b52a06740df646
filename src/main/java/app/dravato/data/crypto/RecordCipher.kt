package app.dravato.data.crypto

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Per-record encryption for the store. Holds the raw 256-bit data key (DEK), derives a record
 * key from it (HKDF), and binds each ciphertext to its "collection:recordId" as AAD.
 */
object RecordCipher {

    /**
     * Volatile so install and reset are seen across threads. The caller's array is kept by
     * reference, so changing it changes the key.
     */
    @Volatile private var dek: ByteArray? = null

    /** Must be called before any encrypt/decrypt. */
    fun install(dek: ByteArray) { this.dek = dek }

    /** Clears the DEK from memory. */
    fun reset() { dek = null }

    private fun recordKey(): SecretKey {
        // Throws IllegalStateException before install and again after reset.
        val base = dek ?: error("DEK not installed")
        // Re-derived on every call. Every record uses this same key, so uniqueness rests on the
        // random nonce.
        return SecretKeySpec(hkdf(base, info = "dravato:v1:record"), "AES")
    }

    /**
     * Encrypts a record. [collection] and [recordId] are both bound as AAD so a ciphertext can't
     * be replayed into another row.
     */
    fun encrypt(plaintext: ByteArray, collection: String, recordId: String): ByteArray =
        aesGcmEncrypt(recordKey().encoded, plaintext, "dravato:v1:$collection:$recordId")

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The same collection and recordId used at encrypt are required. Any mismatch fails the tag
     * check and throws.
     */
    fun decrypt(ciphertext: ByteArray, collection: String, recordId: String): ByteArray =
        aesGcmDecrypt(recordKey().encoded, ciphertext, "dravato:v1:$collection:$recordId")

    /**
     * HKDF-SHA256 (RFC 5869): derive a domain-separated sub-key. Distinct [info] per purpose yields
     * independent keys from the same DEK.
     */
    fun hkdf(ikm: ByteArray, info: String, length: Int = DravatoCrypto.KEY_BYTES): ByteArray =
        Hkdf.derive(ikm, salt = null, info = info.toByteArray(Charsets.UTF_8), length)
}
