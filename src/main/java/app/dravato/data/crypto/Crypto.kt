/*
 * Seals and opens bytes with AES-GCM, and reads and writes the data-key envelope as JSON with
 * Base64 byte fields. A sealed blob is the nonce followed by the ciphertext and tag, and
 * decryption splits it at NONCE_BYTES. Both sides must pass the same AAD string, or the tag check
 * fails. The writer builds its JSON by hand and the parser reads the same short keys, so a key
 * renamed on one side must be renamed on the other.
 */
package app.dravato.data.crypto

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** AES-GCM: output = 12-byte nonce || ciphertext+tag. AAD binds the ciphertext to its context. */
internal fun aesGcmEncrypt(key: ByteArray, plaintext: ByteArray, aad: String): ByteArray {
    // A fresh random nonce is drawn on each call, so sealing the same plaintext twice gives
    // different output.
    val nonce = ByteArray(DravatoCrypto.NONCE_BYTES).also { SecureRandom().nextBytes(it) }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(DravatoCrypto.GCM_TAG_BITS, nonce))
    cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
    // A 5-byte plaintext yields 12 + 5 + 16 = 33 bytes, since the 128-bit tag is appended.
    return nonce + cipher.doFinal(plaintext)
}

@Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class,
)
internal fun aesGcmDecrypt(key: ByteArray, sealed: ByteArray, aad: String): ByteArray {
    // Input shorter than NONCE_BYTES makes copyOfRange throw before any cipher work.
    val nonce = sealed.copyOfRange(0, DravatoCrypto.NONCE_BYTES)
    val ciphertext = sealed.copyOfRange(DravatoCrypto.NONCE_BYTES, sealed.size)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(DravatoCrypto.GCM_TAG_BITS, nonce))
    cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
    return cipher.doFinal(ciphertext) // throws AEADBadTagException on wrong key/AAD/tamper
}

// Hand-written JSON for the envelope; parsing goes through kotlinx.serialization.
internal fun jsonString(envelope: DekEnvelope): String =
    """{"version":${envelope.version},"m":${envelope.kdf.memoryKib},"t":${envelope.kdf.iterations},"p":${envelope.kdf.parallelism},""" +
        """"salt":"${b64(envelope.salt)}","wrapped":"${b64(envelope.wrappedDek)}"}"""

internal fun jsonParse(text: String): DekEnvelope {
    // Text whose top level is not a JSON object fails this cast.
    val o = Json.parseToJsonElement(text) as JsonObject
    fun str(k: String) = (o[k] as JsonPrimitive).content
    // A missing or non-primitive key fails the cast, and non-numeric content makes toInt throw.
    fun int(k: String) = (o[k] as JsonPrimitive).content.toInt()
    return DekEnvelope(
        version = int("version"),
        kdf = DravatoCrypto.KdfParams(int("m"), int("t"), int("p")),
        salt = unb64(str("salt")),
        wrappedDek = unb64(str("wrapped")),
    )
}

fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)
