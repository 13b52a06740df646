package app.dravato.data.crypto

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Wraps/unwraps a raw data key (DEK) into an opaque blob.
 */
interface PassphraseVault {

    /** Wraps [dek], returning an opaque blob. */
    fun wrap(dek: ByteArray): ByteArray

    /** Unwraps a key blob back into the raw DEK. */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Must return exactly the bytes given to wrap. The declared exceptions let implementations
     * surface key-store loading, certificate and cipher failures instead of returning a wrong key.
     */
    fun unwrap(blob: ByteArray): ByteArray

}
