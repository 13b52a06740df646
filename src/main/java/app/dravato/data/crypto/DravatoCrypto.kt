package app.dravato.data.crypto

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * Dravato's byte-level crypto toolbox: Argon2id key derivation plus the shared sizes used by the
 * AES-GCM helpers. The key model ([DekEnvelope]) and the per-record encryption ([RecordCipher])
 * build on it.
 */
object DravatoCrypto {

    /**
     * unwrap rebuilds the AAD as "dravato:v<version>:dek", which matches the label create seals
     * with only while this is 1.
     */
    const val CRYPTO_VERSION = 1 // envelope version
    const val SALT_BYTES = 16
    const val NONCE_BYTES = 12
    const val KEY_BYTES = 32 // AES-256
    /**
     * A 16-byte tag, which is part of the 28 bytes of overhead per sealed blob.
     */
    const val GCM_TAG_BITS = 128

    /**
     * Argon2id cost parameters. Mobile-capable defaults (~64 MiB, 3 passes). Stored per envelope
     * so they can be tuned up later without breaking decryption. `memoryKib`/`iterations`/
     * `parallelism` map onto the Bouncy Castle Argon2 parameters.
     */
    data class KdfParams(
        val memoryKib: Int = 64 * 1024,
        val iterations: Int = 3,
        val parallelism: Int = 1,
    )

    /**
     * Derives a [KEY_BYTES]-byte symmetric key from a human [passphrase] and [salt] with
     * Argon2id.
     */
    fun deriveKey(passphrase: CharArray, salt: ByteArray, params: KdfParams = KdfParams()): ByteArray {
        /**
         * Each call runs a new generator. With the defaults it touches 65536 KiB (64 MiB) of
         * memory.
         */
        val generator = Argon2BytesGenerator()
        generator.init(
            Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withMemoryAsKB(params.memoryKib)
                .withIterations(params.iterations)
                .withParallelism(params.parallelism)
                .withSalt(salt)
                .build(),
        )
        /**
         * The same passphrase, salt and params always give the same key. That is what lets unwrap
         * re-derive the KEK.
         */
        return ByteArray(KEY_BYTES).also { generator.generateBytes(passphrase, it) }
    }
}
