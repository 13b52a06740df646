package app.dravato.data.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import okio.Path

/**
 * The quick-log stickiness store: a DataStore Preferences file at [file].
 *
 * Remembers, **per child**, the last-used feeding row (type + method) for the one-tap default, and,
 * **per (child,type)**, the in-flight quick-log panel draft for restore, plus a one-time hint flag.
 */
class QuickActionStore(private val file: Path) {

    /**
     * DataStore rejects two active instances on the same file, so only one store per path may
     * exist at a time.
     */
    private val dataStore: DataStore<Preferences> =
        PreferenceDataStoreFactory.createWithPath(produceFile = { file })

    // --- last-feeding-default --------------------------------------------------------

    /** Observe `child`'s last-used feeding row, or [FeedingDefault.FALLBACK] when none is stored. */
    fun observeFeedingDefault(childId: String): Flow<FeedingDefault> =
        dataStore.data.map { prefs ->
            FeedingDefault(
                typeWire = prefs[Keys.feedingType(childId)] ?: FeedingDefault.FALLBACK.typeWire,
                methodWire = prefs[Keys.feedingMethod(childId)] ?: FeedingDefault.FALLBACK.methodWire,
            )
        }

    /** `child`'s last-used feeding row (one read), or [FeedingDefault.FALLBACK] when none is stored. */
    suspend fun feedingDefault(childId: String): FeedingDefault = observeFeedingDefault(childId).first()

    /**
     * Remember the feeding row just logged for `child` — the wire strings of a feeding type +
     * feeding method pair.
     */
    suspend fun rememberFeeding(childId: String, typeWire: String, methodWire: String) {
        // Both fields are written in one edit, so a reader never sees the type from one logging
        // paired with the method from another.
        dataStore.edit { prefs ->
            prefs[Keys.feedingType(childId)] = typeWire
            prefs[Keys.feedingMethod(childId)] = methodWire
        }
    }

    // --- per-(child,type) panel drafts -----------------------------------------------

    /** Observe the persisted draft for `(child, type)`, or `null` when no draft is open. */
    fun observePanel(childId: String, type: String): Flow<PanelDraft?> =
        dataStore.data.map { prefs -> prefs[Keys.panel(childId, type)]?.let(::decodeDraft) }

    /** The persisted draft for `(child, type)` (one read), or `null` when no draft is open. */
    suspend fun panel(childId: String, type: String): PanelDraft? = observePanel(childId, type).first()

    /** Persist the in-flight panel draft for `(child, type)`. */
    suspend fun savePanel(childId: String, type: String, draft: PanelDraft) {
        // This replaces any earlier draft for the same (child, type) pair.
        dataStore.edit { prefs -> prefs[Keys.panel(childId, type)] = json.encodeToString(draft) }
    }

    /** Clear the persisted draft for `(child, type)`. */
    suspend fun clearPanel(childId: String, type: String) {
        dataStore.edit { prefs -> prefs.remove(Keys.panel(childId, type)) }
    }

    // --- one-time discovery hint flag ------------------------------------------------

    /** True once the long-press discovery hint has been shown to the caregiver. */
    suspend fun wasLongPressHintShown(): Boolean = dataStore.data.first()[Keys.LONGPRESS_HINT_SHOWN] == true

    /** Mark the one-time long-press discovery hint as shown. */
    suspend fun setLongPressHintShown() {
        // An absent key reads as false in wasLongPressHintShown, so until this runs the hint
        // counts as unshown.
        dataStore.edit { prefs -> prefs[Keys.LONGPRESS_HINT_SHOWN] = true }
    }

    /** Wipe the whole file — every last-used default, in-flight draft and hint flag. */
    suspend fun clearAll() {
        // The keys are copied to a list first so that removing them does not change the map being
        // iterated. With no keys stored, nothing is removed.
        dataStore.edit { prefs -> prefs.asMap().keys.toList().forEach { prefs.remove(it) } }
    }

    /**
     * Decode a stored draft, or `null` when it can no longer be read — such a value is treated
     * as "no draft".
     */
    internal fun decodeDraft(raw: String): PanelDraft? =
        try {
            json.decodeFromString<PanelDraft>(raw)
        } catch (e: Exception) {
            // Malformed JSON or a missing required field reads as "no draft". The unreadable value
            // stays stored until savePanel overwrites it or clearPanel removes it.
            null
        }

    private object Keys {
        val LONGPRESS_HINT_SHOWN = booleanPreferencesKey("hint_longpress_shown")

        fun feedingType(childId: String) = stringPreferencesKey("feeding_type_$childId")

        fun feedingMethod(childId: String) = stringPreferencesKey("feeding_method_$childId")

        /**
         * Child and type are joined with underscores, e.g. child "c1", type "sleep" gives
         * "panel_c1_sleep".
         */
        fun panel(childId: String, type: String) = stringPreferencesKey("panel_${childId}_$type")
    }

    /** Forgiving decoder for stored drafts; unknown keys are ignored. */
    private val json = Json { ignoreUnknownKeys = true }
}
