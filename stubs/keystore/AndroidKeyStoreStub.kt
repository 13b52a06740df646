/*
 * Stand-in for the device's `AndroidKeyStore` JCA provider, which Robolectric does not have (it
 * shadows no key store, and android-all's own provider needs the keystore2 system service).
 * crypto/KeystoreVault.kt uses it: KeyStore.getInstance("AndroidKeyStore") with load(null) and
 * getKey(alias), and KeyGenerator.getInstance("AES", "AndroidKeyStore") initialised with a
 * KeyGenParameterSpec, whose key is kept under the spec's alias. Here the keys are plain AES keys
 * held by alias in memory for the life of the JVM, as the device keeps them across app starts.
 * install() registers the provider; the start and the tests call it before the app runs.
 */
package stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Registers the provider under `AndroidKeyStore`, once per JVM. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StubProvider())
    }

    private class StubProvider : Provider(NAME, "1.0", "In-memory stand-in for the device key store") {
        init {
            putService(Entry(this, "KeyStore", NAME) { Store() })
            putService(Entry(this, "KeyGenerator", "AES") { AesGenerator() })
        }
    }

    private class Entry(provider: Provider, type: String, algorithm: String, private val make: () -> Any) :
        Provider.Service(provider, type, algorithm, AndroidKeyStoreStub::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    /** The key store: secret keys by alias. */
    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("no encoded keys")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("no certificates")
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("kept in memory")
    }

    /** AES key generator that stores each new key under the KeyGenParameterSpec's alias. */
    private class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 0

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec is required")

        /**
         * Reads android.security.keystore.KeyGenParameterSpec through its getters by name: the
         * provider is JVM-wide, and another Robolectric sandbox loads that class apart from this one.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            bits = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        }

        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            keys[checkNotNull(alias) { "not initialised" }] = key
            return key
        }
    }
}
