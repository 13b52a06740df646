/*
 * Encrypts and decrypts a key under an AES-GCM key held in the Android Keystore under a fixed
 * alias. Every wrap and unwrap call goes through key(), which reloads the keystore and creates the
 * key the first time. wrap puts the IV in front of the ciphertext, and unwrap splits the first 12
 * bytes off again.
 */
package app.dravato.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.dravato.data.crypto.PassphraseVault
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Wraps and unwraps the cloud data-encryption key with a 256-bit AES-GCM key
 * kept in the Android Keystore. The keystore key is created on first use.
 */
class KeystoreVault : PassphraseVault {

    private fun key(): SecretKey {
        // The keystore must be loaded before getKey can query it.
        val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (ks.getKey(ALIAS, null) as? SecretKey)?.let { return it }

        // This is reached only when no key exists under ALIAS yet. generateKey stores the new key
        // under ALIAS, so later calls return it from the lookup above.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    /** Output layout: `[12-byte GCM iv][ciphertext+tag]`. */
    override fun wrap(dek: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORM)
        // No IV is passed here, so the provider picks one, and it is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(dek)
        return iv + ciphertext
    }

    override fun unwrap(blob: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORM)
        // This length must match the 12-byte IV that wrap writes first. A blob shorter than 12
        // bytes makes copyOfRange throw.
        val ivLen = 12
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, blob.copyOfRange(0, ivLen)),
        )
        // doFinal checks the 128-bit GCM tag, so a changed blob, or one wrapped under a different
        // key, throws instead of returning bytes.
        return cipher.doFinal(blob.copyOfRange(ivLen, blob.size))
    }

    private companion object {
        const val ALIAS = "dravato-cloud-dek"
        const val PROVIDER = "AndroidKeyStore"
        const val TRANSFORM = "AES/GCM/NoPadding"
    }
}
