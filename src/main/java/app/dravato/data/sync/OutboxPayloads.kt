/*
 * Converts event drafts to and from the JSON strings kept in the sync outbox, so queued creates,
 * edits and deletes can be replayed later. encodeBody builds the bare envelope, encodeEdit nests
 * that envelope under "body" beside a "serverId", and encodeDelete stores only the "serverId".
 * When reading, decodeBody and decodeDraft unwrap "body" if it is an object, and decodeDraft then
 * takes the typed path or the legacy DTO path. The event type is never written into a payload, so
 * callers must pass it back in when decoding.
 */
package app.dravato.data.sync

import app.dravato.data.api.ChangeWriteDto
import app.dravato.data.api.FeedingWriteDto
import app.dravato.data.api.NoteWriteDto
import app.dravato.data.api.PumpingWriteDto
import app.dravato.data.api.SleepWriteDto
import app.dravato.data.api.TummyTimeWriteDto
import app.dravato.domain.Iso8601
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Encoders/decoders for outbox `payload` strings.
 *
 * Current writes encode a typed [DraftPayload] under a versioned envelope; older payloads hold
 * the API write DTO directly.
 */
object OutboxPayloads {

    /**
     * The version 2 envelope copies times as epoch milliseconds straight from the draft, whereas
     * legacy DTO bodies carry ISO-8601 strings. The result has the shape {"v":2,"draft":{...}}.
     */
    fun encodeBody(json: Json, draft: EventDraft): String = buildJsonObject {
        put("v", JsonPrimitive(2))
        put(
            "draft",
            json.encodeToJsonElement(
                DraftPayload.serializer(),
                DraftPayload(
                    childId = draft.childId,
                    start = draft.startMillis,
                    end = draft.endMillis,
                    feedingType = draft.feedingType,
                    feedingMethod = draft.feedingMethod,
                    amount = draft.amount,
                    wet = draft.wet,
                    solid = draft.solid,
                    color = draft.color,
                    noteText = draft.noteText,
                    milestone = draft.milestone,
                    startAdjust = draft.startAdjustMillis,
                ),
            ),
        )
    }.toString()

    fun encodeEdit(json: Json, serverId: String, draft: EventDraft): String = buildJsonObject {
        put("serverId", JsonPrimitive(serverId))
        // The encoded body string is parsed back into an element so it nests as an object. If it
        // were stored as a string, the `as? JsonObject` checks in decodeBody and decodeDraft would
        // fail and both would fall back to the whole root.
        put("body", json.parseToJsonElement(encodeBody(json, draft)))
    }.toString()

    /**
     * A delete stores no body, so decodeBody on this payload returns the root, which holds only
     * serverId.
     */
    fun encodeDelete(serverId: String): String = buildJsonObject {
        put("serverId", JsonPrimitive(serverId))
    }.toString()

    /** Reads back the `serverId` stored in an outbox payload. */
    fun decodeServerId(json: Json, payload: String): String =
        json.parseToJsonElement(payload).jsonObject["serverId"]!!.jsonPrimitive.content

    /** Returns the JSON body whether the payload is the new or legacy wrapping shape. */
    fun decodeBody(json: Json, payload: String): JsonObject {
        val root = json.parseToJsonElement(payload).jsonObject
        // A payload without an object-valued "body" key, such as the output of encodeBody alone,
        // is itself the body.
        return root["body"] as? JsonObject ?: root
    }

    /**
     * Reconstructs an [EventDraft] from an outbox payload. New payloads store the draft directly;
     * older payloads are decoded via their API DTO and mapped into the draft shape instead.
     */
    fun decodeDraft(json: Json, type: EventType, payload: String): EventDraft {
        val root = json.parseToJsonElement(payload).jsonObject
        val body = root["body"] as? JsonObject ?: root
        // The "v" field is never read; only the presence of a "draft" object decides between the
        // typed and legacy paths.
        val draft = body["draft"]
        if (draft is JsonObject) {
            val decoded = json.decodeFromJsonElement(DraftPayload.serializer(), draft)
            return EventDraft(
                type = type,
                childId = decoded.childId,
                startMillis = decoded.start,
                endMillis = decoded.end,
                feedingType = decoded.feedingType,
                feedingMethod = decoded.feedingMethod,
                amount = decoded.amount,
                wet = decoded.wet,
                solid = decoded.solid,
                color = decoded.color,
                noteText = decoded.noteText,
                milestone = decoded.milestone,
                startAdjustMillis = decoded.startAdjust,
            )
        }
        return decodeLegacyDraft(json, type, body)
    }

    /**
     * Each branch decodes the body with the DTO serializer for the caller-supplied type, turns
     * child into a string with toString and parses ISO-8601 times into milliseconds. Draft fields
     * a DTO lacks are left to EventDraft's own defaults.
     */
    private fun decodeLegacyDraft(json: Json, type: EventType, body: JsonObject): EventDraft = when (type) {
        EventType.FEEDING -> json.decodeFromJsonElement(FeedingWriteDto.serializer(), body).let {
            EventDraft(type, it.child.toString(), Iso8601.parse(it.start), Iso8601.parse(it.end), feedingType = it.type, feedingMethod = it.method, amount = it.amount, noteText = it.notes)
        }
        EventType.CHANGE -> json.decodeFromJsonElement(ChangeWriteDto.serializer(), body).let {
            // A change carries one optional time, which is used for both start and end. A body
            // with no time yields startMillis = endMillis = 0.
            EventDraft(type, it.child.toString(), it.time?.let(Iso8601::parse) ?: 0L, it.time?.let(Iso8601::parse) ?: 0L, amount = it.amount, wet = it.wet, solid = it.solid, color = it.color, noteText = it.notes)
        }
        EventType.SLEEP -> json.decodeFromJsonElement(SleepWriteDto.serializer(), body).let {
            EventDraft(type, it.child.toString(), Iso8601.parse(it.start), Iso8601.parse(it.end), noteText = it.notes)
        }
        EventType.NOTE -> json.decodeFromJsonElement(NoteWriteDto.serializer(), body).let {
            // Notes follow the same single-time rule, including 0 when time is missing, and read
            // their text from note rather than notes.
            EventDraft(type, it.child.toString(), it.time?.let(Iso8601::parse) ?: 0L, it.time?.let(Iso8601::parse) ?: 0L, noteText = it.note)
        }
        EventType.PUMPING -> json.decodeFromJsonElement(PumpingWriteDto.serializer(), body).let {
            EventDraft(type, it.child.toString(), Iso8601.parse(it.start), Iso8601.parse(it.end), amount = it.amount, noteText = it.notes)
        }
        EventType.TUMMY_TIME -> json.decodeFromJsonElement(TummyTimeWriteDto.serializer(), body).let {
            EventDraft(type, it.child.toString(), Iso8601.parse(it.start), Iso8601.parse(it.end), milestone = it.milestone, noteText = it.notes)
        }
    }

    /**
     * Every field after end has a default, so a stored draft missing any of those keys still
     * decodes, with startAdjust read as 0.
     */
    @Serializable
    private data class DraftPayload(
        val childId: String,
        val start: Long,
        val end: Long,
        val feedingType: String? = null,
        val feedingMethod: String? = null,
        val amount: Double? = null,
        val wet: Boolean? = null,
        val solid: Boolean? = null,
        val color: String? = null,
        val noteText: String? = null,
        val milestone: String? = null,
        val startAdjust: Long = 0L,
    )
}
