package app.dravato.data.cloud

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Minimal synchronous PocketBase REST client on OkHttp + kotlinx.serialization.
 */
class PocketBaseClient(
    private val baseUrl: String,
    private val client: OkHttpClient,
    private val json: Json,
) {
    private val base = baseUrl.trimEnd('/')
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    /** `POST /api/collections/users/auth-with-password`. */
    fun authWithPassword(username: String, password: String): AuthToken {
        val body = buildJsonObject {
            put("identity", username)
            put("password", password)
        }
        val response = parse(post("api/collections/users/auth-with-password", body), allow404 = false)
        return AuthToken(
            token = str(response, "token"),
            userId = str(obj(response, "record"), "id"),
        )
    }

    /** `POST /api/collections/users/records` with [fields] plus the credentials — returns the new user id. */
    fun createUser(username: String, password: String, fields: JsonObject): String {
        // This is a copy, so the caller's [fields] stays unchanged. The credentials are written
        // last, so they override any same-named keys.
        val body = fields.toMutableMap()
        body["username"] = JsonPrimitive(username)
        body["password"] = JsonPrimitive(password)
        body["passwordConfirm"] = JsonPrimitive(password)
        return str(parse(post("api/collections/users/records", JsonObject(body)), allow404 = false), "id")
    }

    /** `GET /api/collections/users/records/{id}`. */
    fun getUserRecord(token: String, userId: String): JsonObject {
        // The token is sent as the raw header value, with no scheme prefix.
        val response = send(
            Request.Builder()
                .url("$base/api/collections/users/records/$userId")
                .header("Authorization", token)
                .get()
                .build(),
        )
        return parse(response, allow404 = false)
    }

    /** `PATCH /api/collections/users/records/{id}`. */
    fun patchUser(token: String, userId: String, fields: JsonObject) {
        val response = send(
            Request.Builder()
                .url("$base/api/collections/users/records/$userId")
                .header("Authorization", token)
                .patch(fields.toString().toRequestBody(mediaType))
                .build(),
        )
        parse(response, allow404 = false)
    }

    /** `POST /api/collections/{collection}/records` — returns the new record id. */
    fun createRecord(token: String, collection: String, fields: JsonObject): String {
        val response = send(
            Request.Builder()
                .url("$base/api/collections/$collection/records")
                .header("Authorization", token)
                .post(fields.toString().toRequestBody(mediaType))
                .build(),
        )
        return str(parse(response, allow404 = false), "id")
    }

    /** `PATCH /api/collections/{collection}/records/{id}`. */
    fun updateRecord(token: String, collection: String, recordId: String, fields: JsonObject) {
        val response = send(
            Request.Builder()
                .url("$base/api/collections/$collection/records/$recordId")
                .header("Authorization", token)
                .patch(fields.toString().toRequestBody(mediaType))
                .build(),
        )
        parse(response, allow404 = false)
    }

    /**
     * Lists up to 200 records owned by [userId], sorted by `updated` ascending, limited to
     * those updated after [sinceUpdated] when it is given.
     */
    fun listRecords(
        token: String,
        collection: String,
        userId: String,
        sinceUpdated: String?,
    ): RecordPage {
        // A null or blank [sinceUpdated] means no lower bound. The comparison is strict, so
        // records whose `updated` equals the cursor are not returned again.
        val filter = if (sinceUpdated.isNullOrBlank()) {
            "(user='$userId')"
        } else {
            "(user='$userId' && updated>'$sinceUpdated')"
        }
        // Scheme, host, port and any path prefix come from [base], as for the other calls.
        val url = "$base/".toHttpUrl().newBuilder()
            .addPathSegments("api/collections/$collection/records")
            .addQueryParameter("filter", filter)
            .addQueryParameter("sort", "updated")
            .addQueryParameter("perPage", "200")
            .build()
        val response = send(Request.Builder().url(url).header("Authorization", token).get().build())
        val list = parse(response, allow404 = false)
        // A missing or non-array `items` yields an empty page. Entries that are not objects, or
        // that lack an id, are dropped.
        val items = (list["items"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull {
            (it as? JsonObject)?.toRecord()
        }
        // Sorting by `updated` ascending makes the last item the newest, so its timestamp is the
        // cursor. An empty page gives a null cursor.
        return RecordPage(items, items.lastOrNull()?.updated)
    }

    /**
     * No Authorization header is sent; this is used only for sign-in and sign-up.
     */
    private fun post(path: String, body: JsonObject): Response =
        send(
            Request.Builder()
                .url("$base/$path")
                .post(body.toString().toRequestBody(mediaType))
                .build(),
        )

    /**
     * `execute` blocks the calling thread until the response arrives.
     */
    private fun send(request: Request): Response = client.newCall(request).execute()

    /**
     * Parses a successful JSON response body, turning any error status into a [PocketBaseException],
     * except a 404 when [allow404] is set, which yields an empty object.
     */
    private fun parse(response: Response, allow404: Boolean): JsonObject = response.use { r ->
        val text = r.body?.string()
        when {
            // A success with no body parses as an empty object.
            r.isSuccessful -> json.parseToJsonElement(text ?: "{}").jsonObject
            allow404 && r.code == 404 -> JsonObject(emptyMap())
            else -> throw PocketBaseException(r.code, text)
        }
    }

    private fun JsonObject.toRecord(): Record? {
        val id = (this["id"] as? JsonPrimitive)?.content ?: return null
        // A missing `updated` becomes "" so the record is still kept.
        val updated = (this["updated"] as? JsonPrimitive)?.content ?: ""
        return Record(id = id, updated = updated, fields = this)
    }

    /**
     * A JSON null is a JsonPrimitive whose content is "null", so it does not throw.
     */
    private fun str(obj: JsonObject, key: String): String =
        (obj[key] as? JsonPrimitive)?.content
            ?: throw IllegalStateException("PocketBase response missing '$key'")

    private fun obj(obj: JsonObject, key: String): JsonObject =
        obj[key] as? JsonObject
            ?: throw IllegalStateException("PocketBase response missing object '$key'")

    /** An auth token plus the id of the user record it belongs to. */
    data class AuthToken(val token: String, val userId: String)

    /** One fetched record: its id, `updated` timestamp, and the full raw field bag. */
    data class Record(val id: String, val updated: String, val fields: JsonObject)
    /** A page of records plus the `updated` value of its last record, used as the cursor for the next page. */
    data class RecordPage(val items: List<Record>, val cursorUpdated: String?)
}
