/*
 * The TLS part of the stand-in for the CLOUD (PocketBase) server: PocketBaseClient lists over
 * https on the default port, so the stand-in serves https on localhost:443. This makes a
 * self-signed certificate for `localhost` once per machine with the JDK's keytool, kept in one
 * directory (system property dravato.cloud.tls.dir, default <java.io.tmpdir>/dravato-pocketbase-stub)
 * so that the stand-in's process and the app's process use the same one; gives the stand-in its
 * SSLContext; and trust() makes this JVM trust the certificate beside the JDK's own authorities.
 *
 * OkHttp under Robolectric: Robolectric puts Conscrypt first among the providers, so OkHttp picks
 * its ConscryptPlatform, whose trust manager comes from TrustManagerFactory.init(null). Conscrypt
 * fills that from the JDK's PKIX factory, and the plain JVM platform uses that factory directly;
 * both read the javax.net.ssl.trustStore properties each time a client is built. So trust() sets
 * those properties, and must run before the app builds its OkHttp client.
 */
package stubs.pocketbase

import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object LocalTls {
    private const val PASSWORD = "dravato-stub"
    private const val ALIAS = "localhost"

    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance("PKCS12", "SUN").apply {
            Files.newInputStream(keyStoreFile()).use { load(it, PASSWORD.toCharArray()) }
        }
    }

    /**
     * The stand-in's server side, on the first TLS provider: under Robolectric that is Conscrypt,
     * for the JDK's own TLS fails there (its named groups ask Conscrypt for curves it lacks).
     */
    val serverContext: SSLContext by lazy {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, PASSWORD.toCharArray())
        SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private val trusted: Unit by lazy {
        val store = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null) }
        val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
        runCatching { KeyStore.getInstance(cacerts, "changeit".toCharArray()) }.getOrNull()?.let { ca ->
            ca.aliases().toList().forEach { store.setCertificateEntry(it, ca.getCertificate(it)) }
        }
        store.setCertificateEntry("dravato-pocketbase-stub", keyStore.getCertificate(ALIAS))
        val file = Files.createTempFile("dravato-trust", ".p12").toFile().apply { deleteOnExit() }
        file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        Unit
    }

    /** Makes this JVM trust the stand-in's certificate; call it before any OkHttp client is built. */
    fun trust() = trusted

    /** The shared key store, made by keytool the first time; a concurrent maker's copy wins once linked. */
    private fun keyStoreFile(): Path {
        val dir = Paths.get(System.getProperty("dravato.cloud.tls.dir", System.getProperty("java.io.tmpdir") + "/dravato-pocketbase-stub"))
        val target = dir.resolve("localhost.p12")
        if (Files.exists(target)) return target
        Files.createDirectories(dir)
        val made = dir.resolve("localhost-${ProcessHandle.current().pid()}-${System.nanoTime()}.p12")
        val keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
            "-storetype", "PKCS12", "-keystore", made.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "keytool failed: $output" }
        try {
            Files.createLink(target, made)
        } catch (e: FileAlreadyExistsException) {
            // Another process made one first; every process uses that one.
        } finally {
            Files.delete(made)
        }
        return target
    }
}
