/*
 * Converts between three shapes of the same data: server read DTOs become local entity rows,
 * entity rows become domain models, and EventDraft values become the request bodies for each write
 * endpoint. Every server-origin event row gets its localUuid from serverLocalUuid and is marked
 * SYNCED, so a later fetch of the same server row produces the same key. Entities store the event
 * type, the sync state and the timer kind as enum name strings, which the toModel functions turn
 * back into enums with valueOf.
 */
package app.dravato.data.mapper

import app.dravato.data.api.ChangeDto
import app.dravato.data.api.ChangeWriteDto
import app.dravato.data.api.ChildDto
import app.dravato.data.api.FeedingDto
import app.dravato.data.api.FeedingWriteDto
import app.dravato.data.api.NoteDto
import app.dravato.data.api.NoteWriteDto
import app.dravato.data.api.PumpingDto
import app.dravato.data.api.PumpingWriteDto
import app.dravato.data.api.SleepDto
import app.dravato.data.api.SleepWriteDto
import app.dravato.data.api.TimerDto
import app.dravato.data.api.TummyTimeDto
import app.dravato.data.api.TummyTimeWriteDto
import app.dravato.data.db.ChildEntity
import app.dravato.data.db.EventEntity
import app.dravato.data.db.TimerEntity
import app.dravato.domain.FeedingOptions
import app.dravato.domain.Iso8601
import app.dravato.domain.model.Child
import app.dravato.domain.model.Event
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.domain.model.RunningTimer
import app.dravato.domain.model.SyncState

/**
 * Conversions between server DTOs, local entities and domain models.
 *
 * localUuid strategy:
 *   - Server-origin rows use "server:<TYPE>:<serverId>" so the same server row
 *     always maps to the same local row.
 */

private const val SERVER_UUID_PREFIX = "server:"

/**
 * The numeric server id is stored as a string. The write mappers turn childId back into a number
 * with toLong, so a child id that is not numeric would fail there.
 */
fun ChildDto.toEntity() = ChildEntity(
    id = id.toString(),
    firstName = firstName,
    lastName = lastName,
    slug = slug,
    birthDate = birthDate,
    birthTime = birthTime,
)

/**
 * This is a field-for-field copy. The id stays a string in the domain model as well.
 */
fun ChildEntity.toModel() = Child(
    id = id,
    firstName = firstName,
    lastName = lastName,
    slug = slug,
    birthDate = birthDate,
    birthTime = birthTime,
)

/**
 * For example, serverLocalUuid(EventType.SLEEP, "42") gives "server:SLEEP:42". Because the type
 * name is part of the key, a change and a sleep that share server id 42 still get different local
 * rows.
 */
fun serverLocalUuid(type: EventType, serverId: String): String =
    "$SERVER_UUID_PREFIX${type.name}:$serverId"

/**
 * A change happens at a single moment, so the one time value is parsed into both startMillis and
 * endMillis. Rows built from the server get 0 for both createdAtMillis and updatedAtMillis. Only
 * this mapper fills wet, solid and color.
 */
fun ChangeDto.toEntity() = EventEntity(
    localUuid = serverLocalUuid(EventType.CHANGE, id.toString()),
    serverId = id.toString(),
    type = EventType.CHANGE.name,
    childId = child.toString(),
    startMillis = Iso8601.parse(time),
    endMillis = Iso8601.parse(time),
    feedingType = null,
    feedingMethod = null,
    amount = amount,
    wet = wet,
    solid = solid,
    color = color,
    noteText = notes,
    milestone = null,
    syncState = SyncState.SYNCED.name,
    failureReason = null,
    conflictUiPath = null,
    conflictServerId = null,
    createdAtMillis = 0L,
    updatedAtMillis = 0L,
)

/**
 * The feeding's type and method are copied as given. The write path replaces null values with
 * FeedingOptions defaults, but this read path keeps them null.
 */
fun FeedingDto.toEntity() = EventEntity(
    localUuid = serverLocalUuid(EventType.FEEDING, id.toString()),
    serverId = id.toString(),
    type = EventType.FEEDING.name,
    childId = child.toString(),
    startMillis = Iso8601.parse(start),
    endMillis = Iso8601.parse(end),
    feedingType = type,
    feedingMethod = method,
    amount = amount,
    wet = null,
    solid = null,
    color = null,
    noteText = notes,
    milestone = null,
    syncState = SyncState.SYNCED.name,
    failureReason = null,
    conflictUiPath = null,
    conflictServerId = null,
    createdAtMillis = 0L,
    updatedAtMillis = 0L,
)

/**
 * A sleep carries only a time range and notes. Every measurement column is null.
 */
fun SleepDto.toEntity() = EventEntity(
    localUuid = serverLocalUuid(EventType.SLEEP, id.toString()),
    serverId = id.toString(),
    type = EventType.SLEEP.name,
    childId = child.toString(),
    startMillis = Iso8601.parse(start),
    endMillis = Iso8601.parse(end),
    feedingType = null,
    feedingMethod = null,
    amount = null,
    wet = null,
    solid = null,
    color = null,
    noteText = notes,
    milestone = null,
    syncState = SyncState.SYNCED.name,
    failureReason = null,
    conflictUiPath = null,
    conflictServerId = null,
    createdAtMillis = 0L,
    updatedAtMillis = 0L,
)

/**
 * A note has a single time, like a change. Its text comes from the DTO's note field rather than
 * from notes.
 */
fun NoteDto.toEntity() = EventEntity(
    localUuid = serverLocalUuid(EventType.NOTE, id.toString()),
    serverId = id.toString(),
    type = EventType.NOTE.name,
    childId = child.toString(),
    startMillis = Iso8601.parse(time),
    endMillis = Iso8601.parse(time),
    feedingType = null,
    feedingMethod = null,
    amount = null,
    wet = null,
    solid = null,
    color = null,
    noteText = note,
    milestone = null,
    syncState = SyncState.SYNCED.name,
    failureReason = null,
    conflictUiPath = null,
    conflictServerId = null,
    createdAtMillis = 0L,
    updatedAtMillis = 0L,
)

/**
 * Pumping keeps amount as it is and fills no other measurement column.
 */
fun PumpingDto.toEntity() = EventEntity(
    localUuid = serverLocalUuid(EventType.PUMPING, id.toString()),
    serverId = id.toString(),
    type = EventType.PUMPING.name,
    childId = child.toString(),
    startMillis = Iso8601.parse(start),
    endMillis = Iso8601.parse(end),
    feedingType = null,
    feedingMethod = null,
    amount = amount,
    wet = null,
    solid = null,
    color = null,
    noteText = notes,
    milestone = null,
    syncState = SyncState.SYNCED.name,
    failureReason = null,
    conflictUiPath = null,
    conflictServerId = null,
    createdAtMillis = 0L,
    updatedAtMillis = 0L,
)

/**
 * This is the only server mapper that fills milestone.
 */
fun TummyTimeDto.toEntity() = EventEntity(
    localUuid = serverLocalUuid(EventType.TUMMY_TIME, id.toString()),
    serverId = id.toString(),
    type = EventType.TUMMY_TIME.name,
    childId = child.toString(),
    startMillis = Iso8601.parse(start),
    endMillis = Iso8601.parse(end),
    feedingType = null,
    feedingMethod = null,
    amount = null,
    wet = null,
    solid = null,
    color = null,
    noteText = notes,
    milestone = milestone,
    syncState = SyncState.SYNCED.name,
    failureReason = null,
    conflictUiPath = null,
    conflictServerId = null,
    createdAtMillis = 0L,
    updatedAtMillis = 0L,
)

/**
 * EventType.valueOf and SyncState.valueOf throw IllegalArgumentException when the stored string is
 * not exactly the name of an enum constant. The strings written by the mappers above come from
 * .name, so those rows always decode.
 */
fun EventEntity.toModel() = Event(
    localUuid = localUuid,
    serverId = serverId,
    type = EventType.valueOf(type),
    childId = childId,
    startMillis = startMillis,
    endMillis = endMillis,
    feedingType = feedingType,
    feedingMethod = feedingMethod,
    amount = amount,
    wet = wet,
    solid = solid,
    color = color,
    noteText = noteText,
    milestone = milestone,
    syncState = SyncState.valueOf(syncState),
    failureReason = failureReason,
    conflictUiPath = conflictUiPath,
    conflictServerId = conflictServerId,
    createdAtMillis = createdAtMillis,
    updatedAtMillis = updatedAtMillis,
)

/** Map an EventDraft to the wire shape for the matching write endpoint. */
fun EventDraft.toChangeWrite() = ChangeWriteDto(
    child = childId.toLong(),
    time = Iso8601.format(startMillis),
    wet = wet ?: false,
    solid = solid ?: false,
    amount = amount,
    color = color,
    notes = noteText,
)

/**
 * When feedingType or feedingMethod is null, the FeedingOptions defaults are sent. If childId is
 * not numeric, toLong throws NumberFormatException.
 */
fun EventDraft.toFeedingWrite() = FeedingWriteDto(
    child = childId.toLong(),
    start = Iso8601.format(startMillis),
    end = Iso8601.format(endMillis),
    type = feedingType ?: FeedingOptions.DEFAULT_TYPE,
    method = feedingMethod ?: FeedingOptions.DEFAULT_METHOD,
    amount = amount,
    notes = noteText,
)

/**
 * Both ends of the range are sent as ISO-8601 strings built from the draft's millisecond values.
 */
fun EventDraft.toSleepWrite() = SleepWriteDto(
    child = childId.toLong(),
    start = Iso8601.format(startMillis),
    end = Iso8601.format(endMillis),
    notes = noteText,
)

/**
 * A draft with no text is sent with an empty note string. Only startMillis is sent, so endMillis
 * is ignored here.
 */
fun EventDraft.toNoteWrite() = NoteWriteDto(
    child = childId.toLong(),
    note = noteText ?: "",
    time = Iso8601.format(startMillis),
)

/**
 * A missing amount is sent as 0.0. The pumping amount is always non-null on the wire.
 */
fun EventDraft.toPumpingWrite() = PumpingWriteDto(
    child = childId.toLong(),
    start = Iso8601.format(startMillis),
    end = Iso8601.format(endMillis),
    amount = amount ?: 0.0,
    notes = noteText,
)

/**
 * The milestone is passed through as-is, so it can be null.
 */
fun EventDraft.toTummyTimeWrite() = TummyTimeWriteDto(
    child = childId.toLong(),
    start = Iso8601.format(startMillis),
    end = Iso8601.format(endMillis),
    milestone = milestone,
    notes = noteText,
)

/**
 * Every server timer is stored with kind FEEDING, whatever it was used for. A null child becomes
 * the string "0". If start is null or Iso8601.parse throws, the start time falls back to
 * nowMillis. For example, with start = null and nowMillis = 1_000, startedAtMillis is 1_000. The
 * server id is kept as serverTimerId.
 */
fun TimerDto.toEntity(nowMillis: Long) = TimerEntity(
    id = 0L,
    kind = EventType.FEEDING.name,
    childId = (child ?: 0L).toString(),
    startedAtMillis = start?.let { runCatching { Iso8601.parse(it) }.getOrDefault(nowMillis) } ?: nowMillis,
    serverTimerId = id.toString(),
    createdAtMillis = nowMillis,
)

/**
 * kind is decoded with EventType.valueOf. Timers built by TimerDto.toEntity always hold FEEDING,
 * so those rows decode without error.
 */
fun TimerEntity.toModel() = RunningTimer(
    localId = id,
    kind = EventType.valueOf(kind),
    childId = childId,
    startedAtMillis = startedAtMillis,
    serverTimerId = serverTimerId,
)
