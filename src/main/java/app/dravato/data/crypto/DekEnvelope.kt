package app.dravato.data.crypto

import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom

/**
 * The stored form of the data key: random salt + KDF params + the DEK wrapped under the
 * passphrase-derived KEK. This is the one blob needed to unlock the store.
 */
data class DekEnvelope(
    val version: Int,
    val kdf: DravatoCrypto.KdfParams,
    val salt: ByteArray,
    val wrappedDek: ByteArray,
) {
    fun toJson(): String = jsonString(this)

    companion object {
        fun fromJson(text: String): DekEnvelope = jsonParse(text)

        /** First-time setup: generate a random DEK, wrap it under a KEK derived from [passphrase]. */
        fun create(passphrase: CharArray, params: DravatoCrypto.KdfParams = DravatoCrypto.KdfParams()): Pair<DekEnvelope, SecretKey> {
            // A fresh salt per envelope, so the same passphrase yields a different KEK on each
            // setup.
            val salt = ByteArray(DravatoCrypto.SALT_BYTES).also { SecureRandom().nextBytes(it) }
            val kek = DravatoCrypto.deriveKey(passphrase, salt, params)
            val rawDek = ByteArray(DravatoCrypto.KEY_BYTES).also { SecureRandom().nextBytes(it) }
            // The fixed label binds this blob to DEK use, so it cannot be opened as a record.
            val envelope = DekEnvelope(DravatoCrypto.CRYPTO_VERSION, params, salt, aesGcmEncrypt(kek, rawDek, "dravato:v1:dek"))
            // The caller gets the plain DEK. The envelope only ever holds the sealed copy.
            return envelope to SecretKeySpec(rawDek, "AES")
        }

        /** Unlock: re-derive the KEK from [passphrase] and unwrap the DEK held in this [envelope]. */
        @Throws(WrongPassphraseException::class)
        fun unwrap(envelope: DekEnvelope, passphrase: CharArray): SecretKey {
            // The stored params are used, not the current defaults, so changing the defaults
            // cannot lock out older envelopes.
            val kek = DravatoCrypto.deriveKey(passphrase, envelope.salt, envelope.kdf)
            val rawDek = try {
                aesGcmDecrypt(kek, envelope.wrappedDek, "dravato:v${envelope.version}:dek")
            } catch (e: Exception) {
                // A wrong passphrase, altered salt, params or version, or a truncated blob all
                // surface as this one exception. The cause is dropped.
                throw WrongPassphraseException()
            }
            return SecretKeySpec(rawDek, "AES")
        }
    }
}
