package app.dravato.data.crypto

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/**
 * HKDF-SHA256 (RFC 5869) key derivation, over the Bouncy Castle HKDF. Turns key material into
 * domain-separated sub-keys.
 */
object Hkdf {

    /**
     * Derives [length] bytes of key material from [ikm] (input key material, typically the DEK).
     *
     * @param salt optional salt (null allowed).
     * @param info context/application string binding the output to a domain.
     */
    fun derive(ikm: ByteArray, salt: ByteArray? = null, info: ByteArray, length: Int): ByteArray {
        val generator = HKDFBytesGenerator(SHA256Digest())
        // The same ikm, salt and info always give the same bytes.
        generator.init(HKDFParameters(ikm, salt, info))
        // RFC 5869 caps SHA-256 output at 255 × 32 = 8160 bytes. Bouncy Castle throws on longer
        // requests.
        return ByteArray(length).also { generator.generateBytes(it, 0, length) }
    }
}
