/*
 * Checks the two crypto layers: DekEnvelope wraps a data key under a passphrase and must refuse
 * any other, and RecordCipher seals records bound to a collection and record id under whichever
 * key is installed. RecordCipher's key is process-wide, so tearDown resets it after each test.
 */
package app.dravato.data.crypto

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CryptoTest {

    @After
    fun tearDown() = RecordCipher.reset()

    @Test
    fun envelopeOpensOnlyWithItsPassphrase() {
        // Non-default params: unwrap must use the ones stored in the envelope.
        val params = DravatoCrypto.KdfParams(memoryKib = 8 * 1024, iterations = 1)
        // create returns the envelope and the data key it wraps.
        val (envelope, dek) = DekEnvelope.create("correct horse".toCharArray(), params)
        // Round-trips through JSON so the stored form, with its params, is what gets unwrapped.
        val stored = DekEnvelope.fromJson(envelope.toJson())

        assertArrayEquals(dek.encoded, DekEnvelope.unwrap(stored, "correct horse".toCharArray()).encoded)
        assertThrows(WrongPassphraseException::class.java) {
            // A single changed letter case is enough to fail.
            DekEnvelope.unwrap(stored, "correct horsE".toCharArray())
        }
    }

    @Test
    fun recordSealedForOneIdOpensOnlyForThatId() {
        RecordCipher.install(ByteArray(DravatoCrypto.KEY_BYTES) { it.toByte() })
        val plain = """{"childId":"c1"}""".toByteArray()
        // The collection and record id are bound into the sealed bytes, so opening under another
        // id must fail.
        val sealed = RecordCipher.encrypt(plain, collection = "sync_records", recordId = "aaaaaaaaaaaaaaa")

        assertArrayEquals(plain, RecordCipher.decrypt(sealed, "sync_records", "aaaaaaaaaaaaaaa"))
        assertThrows(Exception::class.java) {
            RecordCipher.decrypt(sealed, "sync_records", "bbbbbbbbbbbbbbb")
        }
        // Another key does not open it either.
        RecordCipher.install(ByteArray(DravatoCrypto.KEY_BYTES))
        assertThrows(Exception::class.java) {
            RecordCipher.decrypt(sealed, "sync_records", "aaaaaaaaaaaaaaa")
        }
    }
}
