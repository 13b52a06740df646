/*
 * Exercises the cloud backend end to end: sign-up and sign-in through cloud.auth, the pusher and
 * puller built for one token and user id, and the device key vault. Every backend comes from
 * CloudTestHost, which starts the local PocketBase server and key store once per JVM, and each
 * test makes a fresh username so its accounts never meet another test's. Outcomes are
 * CloudLoginResult and PushResult values, so failures are asserted as values, not caught as
 * exceptions. RecordCipher holds one installed key for the whole process, so the order of install
 * calls within a test decides which key seals each record.
 */
package app.dravato.cloud

import android.app.Application
import app.dravato.crypto.KeystoreVault
import app.dravato.data.backend.PushResult
import app.dravato.data.cloud.CloudError
import app.dravato.data.cloud.CloudLoginResult
import app.dravato.data.crypto.DekEnvelope
import app.dravato.data.crypto.RecordCipher
import app.dravato.data.db.ChildEntity
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.pocketbase.PocketBaseStub

/** The CLOUD jobs through the app's CloudBackend, against the PocketBase and key store stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudJobsTest {
    /**
     * Built per test instance at the default URL; building it also runs the host's one-time start.
     */
    private val cloud = CloudTestHost.backend()

    /**
     * Fails the test with the result's text when sign-up does not succeed, so callers can use
     * token, userId, dek and envelope directly.
     */
    private suspend fun signUp(name: String): CloudLoginResult.Success =
        cloud.auth.signUp(name, PASSWORD, PASSPHRASE, "parent@example.org").let { it as? CloudLoginResult.Success ?: error("$it") }

    @Test
    fun signUpStoresTheWrappedKeyInstallsItAndRefusesATakenName() = runBlocking {
        val name = CloudTestHost.newUsername()
        // Installs some other key first, so the seal-and-open check below shows that sign-up
        // itself installed the account's data key.
        RecordCipher.install(ByteArray(32))
        val up = signUp(name)

        // Reads the user record straight from the server with the returned token, past the
        // backend, to see what was really stored.
        val user = CloudTestHost.client().getUserRecord(up.token, up.userId)
        assertEquals(name, user.getValue("username").jsonPrimitive.content)
        val stored = user.getValue("wrapped_dek").jsonPrimitive.content
        assertEquals(up.envelope, stored)
        // The stored envelope opens with the passphrase to exactly the key sign-up returned, so
        // the key can be recovered from the server record and the passphrase alone.
        assertArrayEquals(up.dek, DekEnvelope.unwrap(DekEnvelope.fromJson(stored), PASSPHRASE.toCharArray()).encoded)
        // What the installed cipher seals opens under the account's data key.
        val sealed = RecordCipher.encrypt(byteArrayOf(1, 2, 3), "sync_records", "r1")
        RecordCipher.install(up.dek)
        assertArrayEquals(byteArrayOf(1, 2, 3), RecordCipher.decrypt(sealed, "sync_records", "r1"))

        // The same name fails as USERNAME_TAKEN even with a different password and passphrase;
        // this call also shows the email argument has a default.
        assertEquals(
            CloudLoginResult.Failure(CloudError.USERNAME_TAKEN),
            cloud.auth.signUp(name, "another password", "another passphrase"),
        )
    }

    @Test
    fun signInUnwrapsTheKeyAndNamesEachFailure() = runBlocking {
        val name = CloudTestHost.newUsername()
        val up = signUp(name)

        // Signing in yields the same user id, envelope and unwrapped key that sign-up returned.
        val signedIn = cloud.auth.signIn(name, PASSWORD, PASSPHRASE) as CloudLoginResult.Success
        assertEquals(up.userId, signedIn.userId)
        assertEquals(up.envelope, signedIn.envelope)
        assertArrayEquals(up.dek, signedIn.dek)

        // The password and passphrase checks give distinct errors: a right password with a wrong
        // passphrase is WRONG_PASSPHRASE, a wrong password is BAD_CREDENTIALS.
        assertEquals(CloudLoginResult.Failure(CloudError.WRONG_PASSPHRASE), cloud.auth.signIn(name, PASSWORD, "not it"))
        assertEquals(CloudLoginResult.Failure(CloudError.BAD_CREDENTIALS), cloud.auth.signIn(name, "wrong", PASSPHRASE))
        // Binds a free loopback port and closes it at once, so a connection to it is refused and
        // must map to UNREACHABLE rather than throw.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals(
            CloudLoginResult.Failure(CloudError.UNREACHABLE),
            CloudTestHost.backend("http://localhost:$closedPort/").auth.signIn(name, PASSWORD, PASSPHRASE),
        )
    }

    @Test
    fun pushedChildAndEntriesComeBackDecryptedOnAnotherSignIn() = runBlocking {
        val name = CloudTestHost.newUsername()
        val up = signUp(name)
        // A new account has no children until one is pushed.
        assertFalse(cloud.hasChildren(up.token, up.userId))
        // pushChild returns the server's id for the child, which the drafts below use as childId;
        // the local id and slug passed in do not come back on pull.
        val childId = cloud.pushChild(up.token, up.userId, ChildEntity("local-1", "Ada", null, "2026-01-02", null, "ada"))
        assertTrue(cloud.hasChildren(up.token, up.userId))

        // The pusher is bound to this token and user; creates and edits answer Ok with a server
        // id, a delete answers Deleted.
        val pusher = cloud.pusher(up.token, up.userId)
        val change = EventDraft(EventType.CHANGE, childId, 1_000L, 1_000L, wet = true, solid = false, color = "YELLOW")
        val changeId = (pusher.pushCreate(EventType.CHANGE, change) as PushResult.Ok).serverId
        val note = EventDraft(EventType.NOTE, childId, 2_000L, 2_000L, noteText = "first")
        val noteId = (pusher.pushCreate(EventType.NOTE, note) as PushResult.Ok).serverId
        // An edit answers Ok with the same server id, so the note keeps its identity.
        assertEquals(PushResult.Ok(noteId), pusher.pushEdit(EventType.NOTE, noteId, note.copy(noteText = "edited")))
        assertEquals(PushResult.Deleted, pusher.pushDelete(EventType.CHANGE, changeId))
        // A record sealed under another data key, which the puller must skip.
        RecordCipher.install(ByteArray(32) { 7 })
        // This note reaches the server sealed under the new key, so it must be missing from the
        // pulled set below.
        assertTrue(pusher.pushCreate(EventType.NOTE, note.copy(noteText = "foreign")) is PushResult.Ok)

        // Another device: signing in installs the account's key again.
        val signedIn = cloud.auth.signIn(name, PASSWORD, PASSPHRASE) as CloudLoginResult.Success
        // The puller decrypts with the key this sign-in just reinstalled, so only records sealed
        // under the account's key can open.
        val puller = cloud.puller(signedIn.token, signedIn.userId)
        // The pulled child has the server id as its id and a slug made of cloud- plus that id.
        assertEquals(listOf(ChildEntity(childId, "Ada", null, "2026-01-02", null, "cloud-$childId")), puller.listChildren())
        val events = puller.pullRecentEvents(50).associateBy { it.serverId }
        // Exactly the two records sealed under the account key: the foreign note is skipped
        // without failing the pull.
        assertEquals(setOf(changeId, noteId), events.keys)
        with(events.getValue(changeId)) {
            // The deleted change still comes back from the pull, flagged deleted, with its fields
            // intact.
            assertTrue(deleted)
            assertEquals(listOf<Any?>("CHANGE", childId, 1_000L, true, false, "YELLOW"), listOf(type, this.childId, startMillis, wet, solid, color))
        }
        with(events.getValue(noteId)) {
            assertFalse(deleted)
            assertEquals(listOf<Any?>("NOTE", childId, 2_000L, "edited"), listOf(type, this.childId, startMillis, noteText))
        }
    }

    @Test
    fun entriesPastTheServersFirstPageAreStillPulled() = runBlocking {
        val up = signUp(CloudTestHost.newUsername())
        val childId = cloud.pushChild(up.token, up.userId, ChildEntity("local-1", "Ada", null, "2026-01-02", null, "ada"))
        val pusher = cloud.pusher(up.token, up.userId)
        // A page holds 200 records: the child and 199 notes fill the first one.
        repeat(199) { pusher.pushCreate(EventType.NOTE, EventDraft(EventType.NOTE, childId, 1_000L + it, 1_000L + it, noteText = "n$it")) }
        // This change is the 201st record, on the server's second page, so the puller finds it
        // only if it follows pages past the first.
        val change = pusher.pushCreate(EventType.CHANGE, EventDraft(EventType.CHANGE, childId, 500_000L, 500_000L, wet = true)) as PushResult.Ok
        assertEquals(listOf(change.serverId), cloud.puller(up.token, up.userId).pullRecentEvents(50).filter { it.type == "CHANGE" }.map { it.serverId })
    }

    @Test
    fun aServerOnAPortOfItsOwnListsItsRecords() = runBlocking {
        // Starts the host first so the JVM trusts the local TLS and the key store is in place
        // before a second server is made.
        CloudTestHost.start()
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // A second server on its own free port; the backend built from its url must work without
        // the default server.
        val server = PocketBaseStub(port)
        try {
            val backend = CloudTestHost.backend(server.url)
            val up = backend.auth.signUp(CloudTestHost.newUsername(), PASSWORD, PASSPHRASE) as CloudLoginResult.Success
            backend.pushChild(up.token, up.userId, ChildEntity("local-1", "Ada", null, "2026-01-02", null, "ada"))
            assertTrue(backend.hasChildren(up.token, up.userId))
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop()
        }
    }

    @Test
    fun keystoreVaultWrapsAndUnwrapsTheDataKey() {
        CloudTestHost.start()
        val dek = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // Stored in the session as the sign-in stores it; unwrapped by a later start's own vault.
        val stored = Base64.getEncoder().encodeToString(KeystoreVault().wrap(dek))
        // A fresh KeystoreVault opens what another instance wrapped, so nothing needed to unwrap
        // is held in the vault object itself.
        assertArrayEquals(dek, KeystoreVault().unwrap(Base64.getDecoder().decode(stored)))
    }

    /**
     * Every account in these tests shares this password and passphrase; only the username varies.
     */
    private companion object {
        const val PASSWORD = "pw-secret-1"
        const val PASSPHRASE = "correct horse battery staple"
    }
}
