/*
 * Signs a user up or in against PocketBase, unwraps or creates the passphrase-protected data key,
 * and installs that key into RecordCipher, which the push and pull code then uses to seal and open
 * every record payload. Sign-in or sign-up must therefore finish before any push or pull, because
 * RecordCipher's installed key is the only key state those paths share. On push, an event draft or
 * child becomes a JSON payload, which is encrypted and bound to the collection and record id, then
 * base64-encoded and sent beside plaintext type, owner, timestamp and deleted fields. On pull,
 * every record page is read, filtered on the plaintext type, then decrypted and mapped into local
 * entities, and records that fail to decrypt are dropped.
 */
package app.dravato.data.backend

import app.dravato.data.cloud.CloudAuth
import app.dravato.data.cloud.CloudError
import app.dravato.data.cloud.CloudLoginResult
import app.dravato.data.cloud.PocketBaseClient
import app.dravato.data.cloud.PocketBaseException
import app.dravato.data.crypto.DekEnvelope
import app.dravato.data.crypto.DravatoCrypto
import app.dravato.data.crypto.RecordCipher
import app.dravato.data.crypto.WrongPassphraseException
import app.dravato.data.crypto.b64
import app.dravato.data.crypto.unb64
import app.dravato.data.db.ChildEntity
import app.dravato.data.db.EventEntity
import app.dravato.data.mapper.serverLocalUuid
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.log.BbLog
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlin.random.Random

/**
 * The cloud behaviour group — authentication, cloud push and cloud pull
 * against the PocketBase server.
 */
class CloudBackend(
    private val pb: PocketBaseClient,
    private val json: Json,
) {

    /**
     * Cloud sign-up/sign-in against the PocketBase server, backed by the
     * passphrase-wrapped DEK envelope. Sign-in, PocketBase and IO failures
     * come back as a [CloudLoginResult.Failure]; blocking network work runs
     * on [Dispatchers.IO].
     */
    val auth: CloudAuth = object : CloudAuth {
        // The passphrase is passed on as a CharArray, and authCall turns the AuthSuccess or the
        // exception into a CloudLoginResult.
        override suspend fun signUp(
            username: String,
            password: String,
            passphrase: String,
            contactEmail: String,
        ): CloudLoginResult = authCall {
            // A blank contactEmail is not sent to the server at all.
            signUpInternal(username, password, passphrase.toCharArray(), contactEmail)
        }

        override suspend fun signIn(
            username: String,
            password: String,
            passphrase: String,
        ): CloudLoginResult = authCall {
            signInInternal(username, password, passphrase.toCharArray())
        }
    }

    /**
     * The steps run in a fixed order: password auth, then the user record fetch, then the envelope
     * unwrap, then key install. A bad password surfaces from authWithPassword as a
     * PocketBaseException, which authCall maps to BAD_CREDENTIALS.
     */
    private fun signInInternal(username: String, password: String, passphrase: CharArray): AuthSuccess {
        val auth = pb.authWithPassword(username, password)
        // A user record without a primitive wrapped_dek field is reported as HTTP(0), since no
        // real HTTP status applies.
        val envelopeJson = pb.getUserRecord(auth.token, auth.userId).userEnvelope()
            ?: throw CloudFailure(CloudError.HTTP(0))
        val envelope = DekEnvelope.fromJson(envelopeJson)
        val key = try {
            DekEnvelope.unwrap(envelope, passphrase)
        } catch (e: WrongPassphraseException) {
            throw CloudFailure(CloudError.WRONG_PASSPHRASE)
        }
        // Installed before returning, so later push and pull calls in this process encrypt and
        // decrypt with this account's key.
        RecordCipher.install(key.encoded)
        return AuthSuccess(auth.token, envelopeJson, username, auth.userId, key.encoded)
    }

    /**
     * Returns null when the field is absent or holds an object or array.
     */
    private fun JsonObject.userEnvelope(): String? = (this["wrapped_dek"] as? JsonPrimitive)?.content

    /**
     * The envelope and data key are made locally, and only the wrapped form and its KDF parameters
     * go to the server. The key is installed only once createUser has returned without throwing,
     * and a second password auth then fetches the token and user id.
     */
    private fun signUpInternal(
        username: String,
        password: String,
        passphrase: CharArray,
        contactEmail: String,
    ): AuthSuccess {
        val (envelope, dek) = DekEnvelope.create(passphrase)
        try {
            pb.createUser(
                username = username,
                password = password,
                fields = buildJsonObject {
                    put("enc_salt", b64(envelope.salt))
                    // The cloud stores the KDF param triplet in the `enc_params` JSON column.
                    put("enc_params", envelopeKdfJson(envelope))
                    put("wrapped_dek", envelope.toJson())
                    put("crypto_version", DravatoCrypto.CRYPTO_VERSION)
                    if (contactEmail.isNotBlank()) put("contact_email", contactEmail)
                },
            )
            RecordCipher.install(dek.encoded)
            val auth = pb.authWithPassword(username, password)
            return AuthSuccess(auth.token, envelope.toJson(), username, auth.userId, dek.encoded)
        } catch (e: PocketBaseException) {
            val body = e.body.orEmpty()
            // A 400 whose body mentions "username" together with "taken", "unique" or "already",
            // such as a message that the username must be unique, becomes USERNAME_TAKEN. Any
            // other PocketBaseException is rethrown, and authCall maps it to BAD_CREDENTIALS or
            // HTTP(status).
            val isTakenConflict = e.status == 400 &&
                body.contains("username", ignoreCase = true) &&
                listOf("taken", "unique", "already").any { body.contains(it, ignoreCase = true) }
            if (isTakenConflict) throw CloudFailure(CloudError.USERNAME_TAKEN)
            throw e
        }
    }

    /**
     * Exceptions of any type other than the three caught here are not converted and reach the
     * caller.
     */
    private suspend fun authCall(block: () -> AuthSuccess): CloudLoginResult =
        try {
            val success = withContext(Dispatchers.IO) { block() }
            CloudLoginResult.Success(
                token = success.token,
                envelope = success.envelope,
                username = success.username,
                userId = success.userId,
                dek = success.dek,
            )
        } catch (failure: CloudFailure) {
            CloudLoginResult.Failure(failure.error)
        } catch (e: PocketBaseException) {
            CloudLoginResult.Failure(
                when (e.status) {
                    // For example, 403 becomes BAD_CREDENTIALS, while 429 becomes HTTP(429).
                    401, 403 -> CloudError.BAD_CREDENTIALS
                    else -> CloudError.HTTP(e.status)
                },
            )
        } catch (e: IOException) {
            CloudLoginResult.Failure(CloudError.UNREACHABLE)
        }

    /** Push half of this group. */
    fun pusher(token: String, userId: String): SyncPusher =
        CloudSyncPusher(pb, json, token, userId)

    /** Pull half of this group. */
    fun puller(token: String, userId: String): PullGateway =
        CloudPuller(pb, json, token, userId)

    /** Pushes a child record and returns its new record id. */
    suspend fun pushChild(
        token: String,
        userId: String,
        child: ChildEntity,
    ): String {
        // The id is chosen on the client so it can be bound into the encryption before the record
        // exists on the server.
        val id = mintRecordId() // 15-char PocketBase id
        // Only firstName and birthDate are sealed, and pull fills lastName and birthTime with
        // null.
        val payload = buildJsonObject {
            put("firstName", child.firstName)
            put("birthDate", child.birthDate)
        }
        withContext(Dispatchers.IO) {
            pb.createRecord(
                token = token,
                collection = CloudCollections.RECORDS,
                fields = buildJsonObject {
                    put("id", id)
                    put("user", userId) // owner is the signed-in user
                    put("type", "child")
                    // Encrypted payload; the cipher's key is installed by signIn/signUp.
                    put(
                        "payload",
                        b64(
                            RecordCipher.encrypt(
                                payload.toString().toByteArray(Charsets.UTF_8),
                                collection = CloudCollections.RECORDS,
                                recordId = id,
                            ),
                        ),
                    )
                    // Epoch milliseconds from the device clock. Pull reads it back as updatedAtMillis.
                    put("client_updated", System.currentTimeMillis())
                    put("deleted", false)
                    put("schema_v", 1)
                },
            )
        }
        return id
    }

    /** True if the account has any child record in sync_records. */
    suspend fun hasChildren(token: String, userId: String): Boolean = withContext(Dispatchers.IO) {
        pb.allRecords(token, CloudCollections.RECORDS, userId)
            .any { it.plainSafe("type") == "child" }
    }

    private fun PocketBaseClient.Record.plainSafe(key: String): String? =
        (fields[key] as? JsonPrimitive)?.content

    /**
     * Built by hand as a JSON string, not as a nested object, and the numbers go in unquoted. For
     * example, memoryKib 65536, iterations 3 and parallelism 1 give {"m":65536,"t":3,"p":1}.
     */
    private fun envelopeKdfJson(envelope: DekEnvelope): String =
        """{"m":${envelope.kdf.memoryKib},"t":${envelope.kdf.iterations},"p":${envelope.kdf.parallelism}}"""

    // --- Inner Gateways ---

    /** Cloud pull gateway: fetches children + events from sync_records. */
    class CloudPuller(
        private val pb: PocketBaseClient,
        private val json: Json,
        private val token: String,
        private val userId: String,
    ) : PullGateway {

        override suspend fun listChildren(): List<ChildEntity> =
            withContext(Dispatchers.IO) {
                pb.allRecords(token, CloudCollections.RECORDS, userId)
                    .mapNotNull { record ->
                        record.toChildOrNull()
                    }
            }

        /**
         * Grouping uses the type string, and deleted records are kept so callers see tombstones.
         * Example: with limitPerType = 2 and three events of one type starting at 10, 30 and 20,
         * the pull keeps 30 then 20. Groups appear in the order their type first occurs, so the
         * whole list is not sorted by time. A limit of 0 returns nothing, and a negative limit
         * makes take throw.
         */
        override suspend fun pullRecentEvents(limitPerType: Int): List<EventEntity> =
            withContext(Dispatchers.IO) {
                pb.allRecords(token, CloudCollections.RECORDS, userId)
                    .mapNotNull { record ->
                        record.toEventOrNull()
                    }
                    // The newest limitPerType of each type, as the other backends pull them.
                    .groupBy { it.type }.values.flatMap { rows -> rows.sortedByDescending { it.startMillis }.take(limitPerType) }
            }

        /**
         * Returns null for any record whose type is not "child", that has no payload, fails to
         * decrypt, or lacks firstName.
         */
        private fun PocketBaseClient.Record.toChildOrNull(): ChildEntity? {
            val type = plain("type")
            if (type != "child") return null
            val sealedPayload = plain("payload") ?: return null
            // Skip records that fail to decrypt: one poison record must not
            // stop the whole batch — log and drop instead.
            val payloadJson = try {
                // Decryption must use the same collection and record id that were passed when
                // sealing, or the cipher rejects the payload.
                RecordCipher.decrypt(unb64(sealedPayload), CloudCollections.RECORDS, id).toString(Charsets.UTF_8)
            } catch (e: Exception) {
                BbLog.d(BbLog.TAG_SYNC, "cloud pull decrypt failed; skipped record type=child id=$id (${e.javaClass.simpleName})")
                return null
            }
            val payload = json.parseToJsonElement(payloadJson).jsonObject

            // A missing birthDate becomes an empty string, and the slug is derived from the server
            // id.
            return ChildEntity(
                id = id,
                firstName = payload.str("firstName") ?: return null,
                lastName = null,
                birthDate = payload.str("birthDate").orEmpty(),
                birthTime = null,
                slug = "cloud-$id",
            )
        }

        private fun PocketBaseClient.Record.toEventOrNull(): EventEntity? {
            // The plaintext type must match an EventType constant name exactly, and any other
            // value makes runCatching yield null, which skips the record.
            val type = plain("type")?.let { runCatching { EventType.valueOf(it) }.getOrNull() } ?: return null
            if (type.name == "child") return null
            val payload = plain("payload") ?: return null
            // A primitive's content is its text, so a numeric client_updated such as 1700000000000
            // parses, while a missing or non-numeric value gives 0.
            val clientUpdated = plain("client_updated")?.toLongOrNull() ?: 0L
            val deleted = plain("deleted") == "true"

            val payloadJson = try {
                RecordCipher.decrypt(unb64(payload), CloudCollections.RECORDS, id).toString(Charsets.UTF_8)
            } catch (e: Exception) {
                BbLog.d(BbLog.TAG_SYNC, "cloud pull decrypt failed; skipped record type=${type.name} id=$id (${e.javaClass.simpleName})")
                return null
            }
            val payloadObj = json.parseToJsonElement(payloadJson).jsonObject

            // The type comes from the plaintext record field, and the "type" inside the payload is
            // not read. Numbers and booleans are read back from their text, so amount 120.5 gives
            // "120.5" and then 120.5, and wet true gives "true" and then true. childId is
            // required, and a missing start or end becomes 0.
            return EventEntity(
                localUuid = serverLocalUuid(type, id),
                serverId = id,
                type = type.name,
                childId = payloadObj.str("childId") ?: return null,
                startMillis = payloadObj.long("start") ?: 0,
                endMillis = payloadObj.long("end") ?: 0,
                feedingType = payloadObj.str("feedingType"),
                feedingMethod = payloadObj.str("feedingMethod"),
                amount = payloadObj.str("amount")?.toDoubleOrNull(),
                wet = payloadObj.str("wet")?.toBooleanStrictOrNull(),
                solid = payloadObj.str("solid")?.toBooleanStrictOrNull(),
                color = payloadObj.str("color"),
                noteText = payloadObj.str("noteText"),
                milestone = payloadObj.str("milestone"),
                syncState = "SYNCED",
                failureReason = null,
                conflictUiPath = null,
                conflictServerId = null,
                createdAtMillis = 0L,
                updatedAtMillis = clientUpdated,
                deleted = deleted,
            )
        }

        private fun PocketBaseClient.Record.plain(key: String): String? =
            (fields[key] as? JsonPrimitive)?.content

        private fun JsonObject.str(key: String): String? =
            (this[key] as? JsonPrimitive)?.content

        private fun JsonObject.long(key: String): Long? =
            str(key)?.toLongOrNull()
    }

    /** Cloud push gateway: writes to PocketBase (push half of this group). */
    class CloudSyncPusher(
        private val pb: PocketBaseClient,
        private val json: Json,
        private val token: String,
        private val userId: String,
    ) : SyncPusher {
        /**
         * The minted id is both the record id and the cipher binding, and Ok carries it back for
         * the caller to keep as the server id.
         */
        override suspend fun pushCreate(type: EventType, draft: EventDraft): PushResult =
            cloudWrap {
                // Generate PocketBase id (15 chars, lowercase alnum).
                val id = mintRecordId()
                pb.createRecord(
                    token = token,
                    collection = CloudCollections.RECORDS,
                    fields = buildJsonObject {
                        put("id", id)
                        put("user", userId)
                        put("type", type.name)
                        put("payload", seal(draft, id)) // encrypted event fields
                        put("client_updated", System.currentTimeMillis())
                        put("deleted", false)
                        put("schema_v", 1)
                    },
                )
                PushResult.Ok(id)
            }

        /**
         * Replaces the whole sealed payload and bumps client_updated, leaving the deleted flag as
         * it is.
         */
        override suspend fun pushEdit(type: EventType, serverId: String, draft: EventDraft): PushResult =
            cloudWrap {
                pb.updateRecord(token, CloudCollections.RECORDS, serverId, buildJsonObject {
                    put("payload", seal(draft, serverId)) // re-seal bound to the same recordId
                    put("client_updated", System.currentTimeMillis())
                })
                PushResult.Ok(serverId)
            }

        override suspend fun pushDelete(type: EventType, serverId: String): PushResult =
            cloudWrap {
                // This is a soft delete: the payload stays on the server, and pull returns the
                // record with deleted = true.
                pb.updateRecord(token, CloudCollections.RECORDS, serverId, buildJsonObject {
                    put("deleted", true)
                    put("client_updated", System.currentTimeMillis())
                })
                // Deleted is returned instead of Ok, and no id comes back.
                PushResult.Deleted
            }

        /**
         * Null draft fields are left out, so on pull str returns null for them. Numbers and
         * booleans go in as JSON primitives.
         */
        private fun payloadFor(draft: EventDraft, recordId: String): JsonObject = buildJsonObject {
            put("type", draft.type.name)
            put("childId", draft.childId)
            put("start", draft.startMillis)
            put("end", draft.endMillis)
            draft.feedingType?.let { put("feedingType", it) }
            draft.feedingMethod?.let { put("feedingMethod", it) }
            draft.amount?.let { put("amount", it) }
            draft.wet?.let { put("wet", it) }
            draft.solid?.let { put("solid", it) }
            draft.color?.let { put("color", it) }
            draft.noteText?.let { put("noteText", it) }
            draft.milestone?.let { put("milestone", it) }
            // recordId is not stored in the payload; seal() passes it to the cipher.
        }

        /**
         * The JSON text is encrypted as UTF-8 bytes with the collection and record id as binding,
         * then base64-encoded for the payload field.
         */
        private fun seal(draft: EventDraft, recordId: String): String =
            b64(RecordCipher.encrypt(payloadFor(draft, recordId).toString().toByteArray(Charsets.UTF_8),
                collection = CloudCollections.RECORDS, recordId = recordId))

        /** Runs a cloud push on IO, mapping PocketBase and IO failures to [PushResult.Err]. */
        private suspend fun cloudWrap(block: () -> PushResult): PushResult {
            // Other exceptions, for example from RecordCipher, are not caught and reach the
            // caller.
            return try {
                withContext(Dispatchers.IO) { block() }
            } catch (e: PocketBaseException) {
                PushResult.Err(toBackendError(e))
            } catch (e: IOException) {
                PushResult.Err(BackendError.Unreachable)
            }
        }
    }

    companion object {
        /**
         * Builds 15 characters, each drawn from 26 lowercase letters and 10 digits, for 36^15
         * possible ids. Nothing here checks whether an id is already in use.
         */
        internal fun mintRecordId(): String {
            val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
            return (1..15).map { alphabet[Random.nextInt(alphabet.length)] }.joinToString("")
        }

        /**
         * Here 403 falls through to Http, whereas the sign-in path maps 403 to BAD_CREDENTIALS.
         * For example, 503 gives ServerError(503), and 409 gives Http(409, body).
         */
        internal fun toBackendError(e: PocketBaseException): BackendError = when {
            e.status == 401 -> BackendError.AuthExpired
            e.status == 404 -> BackendError.NotFound
            e.status in 500..599 -> BackendError.ServerError(e.status)
            else -> BackendError.Http(e.status, e.body)
        }
    }

    /** A cloud sign-in/sign-up failure carrying the `CloudError` to surface. */
    private class CloudFailure(val error: CloudError) : Exception(error.toString())

    /**
     * Holds the sign-in or sign-up outcome until authCall copies it into CloudLoginResult.Success,
     * and dek is the raw key that was installed into RecordCipher.
     */
    private class AuthSuccess(
        val token: String,
        val envelope: String,
        val username: String,
        val userId: String,
        val dek: ByteArray,
    )
}

/** Every record of the user's [collection]: page after page, each read after the last one's cursor. */
private fun PocketBaseClient.allRecords(token: String, collection: String, userId: String): List<PocketBaseClient.Record> =
    generateSequence(listRecords(token, collection, userId, null)) { page ->
        page.cursorUpdated?.let { listRecords(token, collection, userId, it) }
    }.flatMap { it.items }.toList()
