/*
 * Stand-in for the CLOUD backend's PocketBase server, which no registry here serves. A small
 * https server (the JDK's com.sun.net.httpserver, certificate from LocalTls) that keeps users,
 * their tokens and their sync records in memory and answers exactly the calls of
 * data/cloud/PocketBaseClient.kt, as data/backend/CloudBackend.kt reads them:
 * - POST /api/collections/users/records: a new user from username, password, passwordConfirm and
 *   any extra fields (the wrapped data key); a taken username is a 400 naming `username`;
 * - POST /api/collections/users/auth-with-password: identity + password -> token and record;
 *   wrong credentials are a 401 (CloudBackend's BAD_CREDENTIALS);
 * - GET and PATCH /api/collections/users/records/<id>, the caller's own record only;
 * - sync_records: POST (the client's own id), PATCH by id, and GET with the filter
 *   `(user='<id>')` or `(user='<id>' && updated>'<cursor>')`, sort=updated and perPage, each
 *   record stamped `created` and `updated` (strictly increasing, so a cursor never skips one).
 * The token goes raw in Authorization; a missing or unknown one is a 401, another user's a 403.
 *
 * Start: main class stubs.pocketbase.PocketBaseStubKt, no arguments; serves https://localhost/
 * (port 443). The app's JVM then needs -Ddravato.cloud.url=https://localhost/ and LocalTls.trust().
 */
package stubs.pocketbase

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Binds [port] on the loopback address and serves at once; [stop] ends it. */
class PocketBaseStub(port: Int = 443) {
    private val users = LinkedHashMap<String, JsonObject>()
    private val passwords = HashMap<String, String>()
    private val tokens = HashMap<String, String>()
    private val records = LinkedHashMap<String, JsonObject>()
    private var lastStamp = 0L
    private val random = SecureRandom()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(LocalTls.serverContext)
        createContext("/api/collections/") { handle(it) }
        start()
    }

    val url: String = if (port == 443) "https://localhost/" else "https://localhost:$port/"

    fun stop() = server.stop(0)

    /** A refused call: its status and PocketBase-style body. */
    private class Refused(val status: Int, message: String, val data: JsonObject = JsonObject(emptyMap())) :
        Exception(message)

    private fun handle(exchange: HttpExchange) = try {
        val (status, body) = try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(this) {
                200 to route(exchange.requestMethod, exchange.requestURI.path, query(exchange.requestURI.rawQuery),
                    exchange.requestHeaders.getFirst("Authorization"), text)
            }
        } catch (e: Refused) {
            e.status to buildJsonObject {
                put("status", e.status)
                put("message", e.message)
                put("data", e.data)
            }
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    } finally {
        exchange.close()
    }

    private fun route(method: String, path: String, query: Map<String, String>, auth: String?, text: String): JsonObject {
        val parts = path.removePrefix("/api/collections/").trimEnd('/').split('/')
        val id = parts.getOrNull(2)
        return when {
            parts == listOf("users", "auth-with-password") && method == "POST" -> authWithPassword(body(text))
            parts.size !in 2..3 || parts[1] != "records" -> throw Refused(404, "The requested resource wasn't found.")
            parts[0] == "users" && id == null && method == "POST" -> createUser(body(text))
            parts[0] == "users" && id != null && method == "GET" -> users.getValue(owner(auth, id))
            parts[0] == "users" && id != null && method == "PATCH" ->
                merge(users, owner(auth, id), body(text) - setOf("password", "passwordConfirm"))
            parts[0] == "sync_records" && id == null && method == "POST" -> createRecord(caller(auth), body(text))
            parts[0] == "sync_records" && id == null && method == "GET" -> list(caller(auth), query)
            parts[0] == "sync_records" && id != null && method == "PATCH" -> {
                val record = records[id] ?: throw Refused(404, "The requested resource wasn't found.")
                owner(auth, record.str("user").orEmpty())
                merge(records, id, body(text))
            }
            else -> throw Refused(404, "The requested resource wasn't found.")
        }
    }

    private fun createUser(body: JsonObject): JsonObject {
        val username = body.str("username").orEmpty()
        val password = body.str("password").orEmpty()
        if (username.isBlank()) throw invalid("username", "Cannot be blank.")
        if (password.isEmpty()) throw invalid("password", "Cannot be blank.")
        if (body.str("passwordConfirm") != password) throw invalid("passwordConfirm", "Values don't match.")
        if (users.values.any { it.str("username") == username }) {
            throw invalid("username", "The username is already taken; it must be unique.")
        }
        val id = newId()
        val stamp = stamp()
        users[id] = JsonObject(body - setOf("password", "passwordConfirm") +
            mapOf("id" to JsonPrimitive(id), "created" to JsonPrimitive(stamp), "updated" to JsonPrimitive(stamp)))
        passwords[id] = password
        return users.getValue(id)
    }

    private fun authWithPassword(body: JsonObject): JsonObject {
        val user = users.values.firstOrNull { it.str("username") == body.str("identity") }
        if (user == null || passwords[user.str("id")] != body.str("password")) {
            throw Refused(401, "Failed to authenticate.")
        }
        val token = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = user.str("id")!!
        return buildJsonObject {
            put("token", token)
            put("record", user)
        }
    }

    private fun createRecord(caller: String, body: JsonObject): JsonObject {
        if (body.str("user") != caller) throw Refused(403, "Only the owner may create this record.")
        val id = body.str("id") ?: newId()
        if (id in records) throw invalid("id", "The id is already in use; it must be unique.")
        val stamp = stamp()
        records[id] = JsonObject(body + mapOf("id" to JsonPrimitive(id), "created" to JsonPrimitive(stamp), "updated" to JsonPrimitive(stamp)))
        return records.getValue(id)
    }

    private fun list(caller: String, query: Map<String, String>): JsonObject {
        val filter = FILTER.matchEntire(query["filter"].orEmpty()) ?: throw Refused(400, "Invalid filter.")
        val (user, cursor) = filter.destructured
        if (user != caller) throw Refused(403, "Only the owner may list these records.")
        var items = records.values.filter {
            it.str("user") == user && (filter.groups[2] == null || it.str("updated").orEmpty() > cursor)
        }
        items = when (query["sort"]) {
            null -> items
            "updated" -> items.sortedBy { it.str("updated") }
            "-updated" -> items.sortedByDescending { it.str("updated") }
            else -> throw Refused(400, "Invalid sort.")
        }
        val perPage = query["perPage"]?.toIntOrNull() ?: 30
        return buildJsonObject {
            put("page", 1)
            put("perPage", perPage)
            put("totalItems", items.size)
            put("items", JsonArray(items.take(perPage)))
        }
    }

    /** The user id of [auth]'s token, or a 401. */
    private fun caller(auth: String?): String =
        auth?.let { tokens[it] } ?: throw Refused(401, "The request requires valid authorization token.")

    /** [userId] when [auth] is that user's token: a 401 without a valid token, a 403 for another's. */
    private fun owner(auth: String?, userId: String): String {
        if (caller(auth) != userId) throw Refused(403, "Only the owner may access this record.")
        return userId
    }

    /** Writes [fields] over the record [id] of [store] (never its id or stamps) and stamps it updated. */
    private fun merge(store: MutableMap<String, JsonObject>, id: String, fields: Map<String, JsonElement>): JsonObject {
        store[id] = JsonObject(store.getValue(id) + (fields - setOf("id", "created", "updated")) +
            ("updated" to JsonPrimitive(stamp())))
        return store.getValue(id)
    }

    private fun invalid(field: String, message: String) = Refused(400, "Failed to create record.", buildJsonObject {
        put(field, buildJsonObject {
            put("code", "validation_invalid_$field")
            put("message", message)
        })
    })

    private fun body(text: String): JsonObject =
        runCatching { Json.parseToJsonElement(text.ifBlank { "{}" }).jsonObject }.getOrNull()
            ?: throw Refused(400, "Failed to load the submitted data.")

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { pair ->
            val (key, value) = (pair.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }

    /** A 15-character id from PocketBase's alphabet. */
    private fun newId(): String = (1..15).map { ID_ALPHABET[random.nextInt(ID_ALPHABET.length)] }.joinToString("")

    /** Now, or 1 ms after the last stamp, so stamps order as strings and never repeat. */
    private fun stamp(): String {
        lastStamp = maxOf(System.currentTimeMillis(), lastStamp + 1)
        return STAMP.format(Instant.ofEpochMilli(lastStamp))
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.content

    private companion object {
        val FILTER = Regex("""\(user='([^']*)'(?: && updated>'([^']*)')?\)""")
        const val ID_ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    }
}

/** Starts the stand-in on https://localhost/ and serves until the process is stopped. */
fun main() {
    val stub = PocketBaseStub()
    println("PocketBase stand-in serving on ${stub.url}")
}
