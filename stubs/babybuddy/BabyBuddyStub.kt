/*
 * Stand-in for the self-hosted BABYBUDDY server, which no registry here serves. A small HTTP
 * server (the JDK's com.sun.net.httpserver) that keeps one user, their children, entries and
 * timers in memory and answers exactly the calls the app makes: the web login page and form
 * (data/auth/LoginFlow.kt), the REST endpoints of data/api/BabyBuddyApi.kt with the DTOs'
 * fields, paging, the child filter and ordering, DRF's {"detail": ...} 401 and the 400 bodies
 * that domain/ConflictPolicy.kt parses (per-field errors, and non_field_errors with an
 * <a href="/<type>/<id>/"> link to an overlapping entry). Every answer carries a Date header.
 *
 * Start: main class stubs.babybuddy.BabyBuddyStubKt with
 *   --port 8000 --user alice:secret:KEY --child Ada:2026-01-02 --child "Ben Lee:2025-06-30"
 */
package stubs.babybuddy

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** The one account the stand-in holds. */
data class StubUser(val username: String, val password: String, val apiKey: String)

/** A child as given on the command line: "First [Last]" and its birth date. */
data class StubChild(val name: String, val birthDate: LocalDate)

/**
 * One record type of the API: its web-UI path segment (used in conflict links), whether it spans
 * start..end, the fields a create must carry and the other fields it accepts.
 */
private class Kind(
    val webPath: String,
    val timed: Boolean,
    val required: List<String>,
    val optional: List<String>,
    val tags: Boolean = true,
) {
    /** The fields a list may be ordered by; the first is the default (newest first). */
    val orderFields = if (timed) listOf("start", "end") else if ("time" in optional) listOf("time") else listOf("start")
}

private val KINDS = mapOf(
    "feedings" to Kind("feedings", true, listOf("child", "start", "end", "type", "method"), listOf("amount", "notes")),
    "changes" to Kind("changes", false, listOf("child", "wet", "solid"), listOf("time", "color", "amount", "notes")),
    "sleep" to Kind("sleep", true, listOf("child", "start", "end"), listOf("notes")),
    "tummy-times" to Kind("tummy-time", true, listOf("child", "start", "end"), listOf("milestone", "notes")),
    "pumping" to Kind("pumping", true, listOf("child", "start", "end", "amount"), listOf("notes")),
    "notes" to Kind("notes", false, listOf("child", "note"), listOf("time")),
    "timers" to Kind("timers", false, emptyList(), listOf("child", "name", "start"), tags = false),
)

class BabyBuddyStub(
    private val user: StubUser,
    children: List<StubChild>,
    port: Int = 0,
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val children: List<JsonObject> = children.mapIndexed { i, c ->
        val first = c.name.substringBefore(' ')
        val last = c.name.substringAfter(' ', "")
        buildJsonObject {
            put("id", i + 1L)
            put("first_name", first)
            if (last.isNotEmpty()) put("last_name", last)
            put("slug", c.name.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "-").trim('-'))
            put("birth_date", c.birthDate.toString())
        }
    }
    private val rows = KINDS.keys.associateWith { sortedMapOf<Long, JsonObject>() }
    private val nextId = KINDS.keys.associateWith { 1L }.toMutableMap()
    private val sessions = mutableSetOf<String>()
    /** The user's API key now (see [newKey]). */
    var apiKey = user.apiKey
        private set
    private val json = Json { prettyPrint = false }

    /** Base address, e.g. `http://127.0.0.1:8000`. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): BabyBuddyStub = apply {
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Regenerates the user's API key, as the web UI's "regenerate" does, and ends their sessions. */
    fun newKey(): String = synchronized(this) {
        sessions.clear()
        apiKey = UUID.randomUUID().toString().replace("-", "")
        apiKey
    }

    private fun handle(ex: HttpExchange) = try {
        route(ex)
    } catch (e: Exception) {
        // Any exception becomes a JSON 500 with a detail message here, whereas Django answers an
        // unhandled error with an HTML error page rather than a DRF-style JSON body.
        send(ex, 500, detail("Server error: $e"))
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        if (path == "/login/") return login(ex)
        val seg = path.removePrefix("/api/").trim('/').split('/')
        if (!path.startsWith("/api/") || seg[0].isEmpty()) return send(ex, 404, detail("Not found."))
        val kind = KINDS[seg[0]]
        val known = when {
            seg == listOf("profile") || seg == listOf("children") -> method == "GET"
            kind == null -> return send(ex, 404, detail("Not found."))
            seg.size == 1 -> method == "GET" || method == "POST"
            seg.size == 2 && seg[1].toLongOrNull() != null -> method == "PATCH" || method == "DELETE"
            seg.size == 3 && seg[0] == "timers" && seg[1].toLongOrNull() != null && seg[2] == "restart" -> method == "PATCH"
            else -> return send(ex, 404, detail("Not found."))
        }
        authError(ex)?.let { return send(ex, 401, detail(it), "WWW-Authenticate" to "Token") }
        if (!known) return send(ex, 405, detail("Method \"$method\" not allowed."))
        val query = form(ex.requestURI.rawQuery)
        when {
            seg[0] == "profile" -> send(ex, 200, buildJsonObject {
                put("user", buildJsonObject { put("id", 1); put("username", user.username) })
                put("api_key", apiKey)
            })
            seg[0] == "children" -> send(ex, 200, page(children, query))
            seg.size == 1 && method == "GET" -> list(ex, seg[0], kind!!, query)
            seg.size == 1 -> write(ex, seg[0], kind!!, null)
            else -> {
                val id = seg[1].toLong()
                val old = rows.getValue(seg[0])[id] ?: return send(ex, 404, detail("No ${seg[0]} matches the given query."))
                when {
                    seg.size == 3 -> save(ex, seg[0], id, JsonObject(old + ("start" to now())), 200)
                    method == "PATCH" -> write(ex, seg[0], kind!!, id to old)
                    else -> {
                        rows.getValue(seg[0]).remove(id)
                        send(ex, 204, null)
                    }
                }
            }
        }
    }

    /** Null when the request carries the user's key or a live session, else DRF's reason. */
    private fun authError(ex: HttpExchange): String? {
        val auth = ex.requestHeaders.getFirst("Authorization")
        if (auth != null) {
            // Any Authorization header that is not exactly "Token <key>" gets "Invalid token."
            // here, and the session cookie is then never checked. DRF's token authentication
            // instead compares its keyword without regard to case, ignores a header with another
            // keyword, and leaves the request to the next authentication, such as the session.
            return if (auth.removePrefix("Token ").trim() == apiKey && auth.startsWith("Token ")) null
            else "Invalid token."
        }
        // Here a live session authenticates every method without any CSRF check, whereas DRF's
        // session authentication requires a valid CSRF token for unsafe methods such as POST,
        // PATCH and DELETE.
        return if (cookies(ex)["sessionid"] in sessions) null
        else "Authentication credentials were not provided."
    }

    private fun login(ex: HttpExchange) {
        val cookie = cookies(ex)["csrftoken"]
        if (ex.requestMethod == "GET") {
            val token = cookie ?: UUID.randomUUID().toString().replace("-", "")
            return sendHtml(ex, 200, loginPage(token, null), "Set-Cookie" to "csrftoken=$token; Path=/; SameSite=Lax")
        }
        if (ex.requestMethod != "POST") return sendHtml(ex, 405, "Method not allowed")
        val f = form(ex.requestBody.readBytes().decodeToString())
        if (cookie == null || f["csrfmiddlewaretoken"] != cookie) {
            return sendHtml(ex, 403, "<h1>Forbidden (403)</h1><p>CSRF verification failed.</p>")
        }
        if (f["username"] != user.username || f["password"] != user.password) {
            return sendHtml(ex, 200, loginPage(cookie, "Please enter a correct username and password."))
        }
        val session = UUID.randomUUID().toString().replace("-", "")
        sessions += session
        sendHtml(
            ex, 302, "",
            "Location" to (f["next"]?.takeIf { it.startsWith("/") } ?: "/"),
            "Set-Cookie" to "sessionid=$session; HttpOnly; Path=/; SameSite=Lax",
        )
    }

    private fun loginPage(token: String, error: String?) = """
        <!DOCTYPE html><html><head><title>Login</title></head><body>
        ${error?.let { "<p class=\"error\">$it</p>" } ?: ""}
        <form method="post" action="/login/">
        <input type="hidden" name="csrfmiddlewaretoken" value="$token">
        <input type="text" name="username"> <input type="password" name="password">
        <input type="hidden" name="next" value="/"><button type="submit">Log in</button>
        </form></body></html>
    """.trimIndent()

    private fun list(ex: HttpExchange, type: String, kind: Kind, query: Map<String, String>) {
        var items = rows.getValue(type).values.map { view(type, it) }
        query["child"]?.let { c -> items = items.filter { it["child"]?.let(::str) == c } }
        val ordering = query["ordering"]?.takeIf { it.removePrefix("-") in kind.orderFields } ?: "-${kind.orderFields[0]}"
        val field = ordering.removePrefix("-")
        items = items.sortedWith(compareBy({ instant(it[field]) }, { it["id"]?.let(::str)?.toLong() }))
        if (ordering.startsWith("-")) items = items.reversed()
        send(ex, 200, page(items, query))
    }

    private fun page(items: List<JsonObject>, query: Map<String, String>): JsonObject {
        val offset = query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = query["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: items.size
        return buildJsonObject {
            put("count", items.size)
            // Only count and results are sent, whereas DRF's LimitOffsetPagination also returns
            // next and previous links in the same object.
            put("results", JsonArray(items.drop(offset).take(limit)))
        }
    }

    /** Validates a create ([old] null) or a partial update against [kind] and stores it. */
    private fun write(ex: HttpExchange, type: String, kind: Kind, old: Pair<Long, JsonObject>?) {
        val body = runCatching { json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject }
            .getOrElse { return send(ex, 400, detail("JSON parse error - request body must be a JSON object.")) }
        val row = LinkedHashMap<String, JsonElement>(old?.second ?: emptyMap())
        body.filterKeys { it in kind.required || it in kind.optional }.forEach { (k, v) -> row[k] = v }
        val errors = linkedMapOf<String, String>()
        kind.required.filter { row[it] == null || row[it] is JsonNull }.forEach { errors[it] = "This field is required." }
        row["child"]?.takeIf { it !is JsonNull }?.let { c ->
            val child = children.firstOrNull { str(it["id"]) == str(c) }
            if (child == null) errors["child"] = "Invalid pk \"${str(c)}\" - object does not exist." else row["child"] = child.getValue("id")
        }
        if (row["time"] == null && "time" in kind.optional) row["time"] = now()
        if (type == "timers" && (row["start"] == null || row["start"] is JsonNull)) row["start"] = now()
        for (f in listOf("start", "end", "time")) {
            val v = row[f] ?: continue
            val t = runCatching { OffsetDateTime.parse(str(v)) }.getOrNull()
            // DRF's own message for a malformed datetime lists the accepted formats ("Use one of
            // these formats instead: ..."), not this fixed text.
            if (t == null) errors[f] = "Datetime has wrong format. Use an ISO 8601 date and time with its offset."
            else row[f] = JsonPrimitive(t.withOffsetSameInstant(ZoneOffset.UTC).format(ISO))
        }
        if (errors.isNotEmpty()) return send(ex, 400, JsonObject(errors.mapValues { JsonArray(listOf(JsonPrimitive(it.value))) }))
        if (kind.timed) {
            val start = instant(row["start"])
            val end = instant(row["end"])
            if (start > end) return send(ex, 400, nonField("Start time must come before end time."))
            val clash = rows.getValue(type).entries.firstOrNull { (id, other) ->
                id != old?.first && other["child"] == row["child"] &&
                    start < instant(other["end"]) && instant(other["start"]) < end
            }
            if (clash != null) {
                return send(ex, 400, nonField(
                    "Another entry intersects the specified time period: " +
                        "<a href=\"/${kind.webPath}/${clash.key}/\">${str(clash.value["start"])}</a>",
                ))
            }
            row["duration"] = JsonPrimitive(duration(start, end))
        }
        if (kind.tags) row.putIfAbsent("tags", JsonArray(emptyList()))
        val id = old?.first ?: nextId.getValue(type).also { nextId[type] = it + 1 }
        save(ex, type, id, JsonObject(row), if (old == null) 201 else 200)
    }

    private fun save(ex: HttpExchange, type: String, id: Long, row: JsonObject, status: Int) {
        val stored = JsonObject(mapOf("id" to JsonPrimitive(id)) + row)
        rows.getValue(type)[id] = stored
        send(ex, status, view(type, stored))
    }

    /** A stored row as answered; a timer's duration runs from its start to now. */
    private fun view(type: String, row: JsonObject): JsonObject = if (type != "timers") row else
        JsonObject(row + mapOf("duration" to JsonPrimitive(duration(instant(row["start"]), Instant.now())), "user" to JsonPrimitive(1)))

    private fun send(ex: HttpExchange, status: Int, body: JsonElement?, vararg headers: Pair<String, String>) {
        body?.let { ex.responseHeaders.set("Content-Type", "application/json") }
        respond(ex, status, body?.toString(), headers)
    }

    private fun sendHtml(ex: HttpExchange, status: Int, html: String, vararg headers: Pair<String, String>) {
        ex.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        respond(ex, status, html, headers)
    }

    private fun respond(ex: HttpExchange, status: Int, body: String?, headers: Array<out Pair<String, String>>) {
        ex.responseHeaders.set("Date", HTTP_DATE.format(Instant.now().atOffset(ZoneOffset.UTC)))
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val bytes = body?.encodeToByteArray() ?: ByteArray(0)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun cookies(ex: HttpExchange): Map<String, String> =
        ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .mapNotNull { p -> p.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() } }
            .toMap()

    private fun form(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { p ->
            val (k, v) = (p.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }

    private fun detail(message: String) = buildJsonObject { put("detail", message) }

    private fun nonField(message: String) =
        JsonObject(mapOf("non_field_errors" to JsonArray(listOf(JsonPrimitive(message)))))

    private fun str(e: JsonElement?): String? = (e as? JsonPrimitive)?.contentOrNull

    private fun instant(e: JsonElement?): Instant = OffsetDateTime.parse(str(e)).toInstant()

    private fun now() = JsonPrimitive(OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).format(ISO))

    private fun duration(start: Instant, end: Instant): String {
        val s = Duration.between(start, end).seconds.coerceAtLeast(0)
        return "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    }

    private companion object {
        val ISO: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        val HTTP_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
    }
}

/**
 * `--port N` (0 picks a free one), `--user name:password:apiKey` (required) and any number of
 * `--child "First [Last]:YYYY-MM-DD"` (birth date optional, today when left out).
 */
fun main(args: Array<String>) {
    var port = 8000
    var user: StubUser? = null
    val children = mutableListOf<StubChild>()
    args.toList().chunked(2).forEach { (flag, value) ->
        when (flag) {
            "--port" -> port = value.toInt()
            "--user" -> value.split(':', limit = 3).let { user = StubUser(it[0], it[1], it[2]) }
            "--child" -> children += StubChild(
                value.substringBefore(':'),
                value.substringAfter(':', "").takeIf { it.isNotBlank() }?.let(LocalDate::parse) ?: LocalDate.now(),
            )
            else -> error("unknown option $flag")
        }
    }
    val stub = BabyBuddyStub(user ?: error("--user name:password:apiKey is required"), children, port).start()
    println("BabyBuddy stand-in listening on ${stub.url}/ (user ${user!!.username}, ${children.size} children)")
}
