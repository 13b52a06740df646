/*
 * Keeps the app's login session in a Preferences DataStore at the given file path and publishes it
 * as a Flow of Session built from the stored keys. Each write method runs as one atomic edit. The
 * three login methods pick the active backend and reset the expired flag. Smaller setters change
 * single values, and clear drops the session keys but keeps the server URL and clock offset. A
 * migration moves an older Long active-child value to a String key before data is first served.
 */
package app.dravato.data.prefs

import androidx.datastore.core.DataMigration
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import app.dravato.data.backend.Backend
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import okio.Path

/**
 * The store owns one DataStore on this path, and DataStore allows only one active instance per
 * file in a process, so a second SessionStore on the same path is not supported.
 */
class SessionStore(private val file: Path) {

    /**
     * Migrations finish before DataStore serves any data, so sessionFlow never sees the old Long
     * key.
     */
    private val dataStore = PreferenceDataStoreFactory.createWithPath(
        migrations = listOf(ACTIVE_CHILD_ID_LONG_TO_STRING),
        produceFile = { file },
    )

    /**
     * Each emission maps the whole preference set: absent keys give null, or the defaults 0 for
     * the offset and false for the expired and initialized flags.
     */
    val sessionFlow: Flow<Session> = dataStore.data.map { prefs ->
        Session(
            serverUrl = prefs[Keys.SERVER_URL],
            apiKey = prefs[Keys.API_KEY],
            username = prefs[Keys.USERNAME],
            activeChildId = prefs[Keys.ACTIVE_CHILD_ID],
            serverOffsetMs = prefs[Keys.SERVER_OFFSET_MS] ?: 0L,
            sessionExpired = prefs[Keys.SESSION_EXPIRED] ?: false,
            // A missing or unparseable value falls back to BABYBUDDY.
            backend = prefs[Keys.BACKEND]?.let { runCatching { Backend.valueOf(it) }.getOrNull() }
                ?: Backend.BABYBUDDY,
            initialized = prefs[Keys.INITIALIZED] ?: false,
            cloudToken = prefs[Keys.CLOUD_TOKEN],
            cloudEnvelope = prefs[Keys.CLOUD_ENVELOPE],
            cloudUsername = prefs[Keys.CLOUD_USERNAME],
            cloudUserId = prefs[Keys.CLOUD_USER_ID],
            cloudVault = prefs[Keys.CLOUD_VAULT],
        )
    }

    suspend fun saveLogin(serverUrl: String, apiKey: String, username: String) {
        // Backend and credentials change in the same edit, so collectors never see new credentials
        // with a stale backend; Cloud keys and the initialized flag are left as they were.
        dataStore.edit { prefs ->
            prefs[Keys.BACKEND] = Backend.BABYBUDDY.name
            prefs[Keys.SERVER_URL] = serverUrl
            prefs[Keys.API_KEY] = apiKey
            prefs[Keys.USERNAME] = username
            prefs[Keys.SESSION_EXPIRED] = false
        }
    }

    /** Start a Cloud session, storing its token, envelope, identity and vault. */
    suspend fun saveCloudLogin(
        token: String,
        envelope: String,
        username: String,
        userId: String,
        vault: String,
    ) {
        // The server URL, API key and username are not removed here, so both credential sets can
        // be stored at once and the backend value selects which one applies.
        dataStore.edit { prefs ->
            prefs[Keys.BACKEND] = Backend.CLOUD.name
            prefs[Keys.CLOUD_TOKEN] = token
            prefs[Keys.CLOUD_ENVELOPE] = envelope
            prefs[Keys.CLOUD_USERNAME] = username
            prefs[Keys.CLOUD_USER_ID] = userId
            prefs[Keys.CLOUD_VAULT] = vault
            prefs[Keys.SESSION_EXPIRED] = false
        }
    }

    /**
     * Start a Device-only session. Device mode has no credentials, so there's no equivalent of
     * [saveLogin] -- this just sets the active backend and marks it initialized.
     */
    suspend fun saveDeviceSession() {
        // Of the methods shown, only this one sets the initialized flag to true, and clear is the
        // only one that removes it.
        dataStore.edit { prefs ->
            prefs[Keys.BACKEND] = Backend.LOCAL.name
            prefs[Keys.INITIALIZED] = true
            prefs[Keys.SESSION_EXPIRED] = false
        }
    }

    suspend fun setActiveChild(childId: String?) {
        // Removing the key on null makes sessionFlow report a null activeChildId rather than an
        // empty string.
        dataStore.edit { prefs ->
            if (childId == null) prefs.remove(Keys.ACTIVE_CHILD_ID) else prefs[Keys.ACTIVE_CHILD_ID] = childId
        }
    }

    suspend fun setServerOffsetMs(offsetMs: Long) {
        dataStore.edit { it[Keys.SERVER_OFFSET_MS] = offsetMs }
    }

    suspend fun setSessionExpired(expired: Boolean) {
        dataStore.edit { it[Keys.SESSION_EXPIRED] = expired }
    }

    /**
     * After this, sessionFlow reports the BABYBUDDY backend through the fallback, with initialized
     * false and no credentials.
     */
    suspend fun clear() {
        dataStore.edit { prefs ->
            prefs.remove(Keys.API_KEY)
            prefs.remove(Keys.USERNAME)
            prefs.remove(Keys.ACTIVE_CHILD_ID)
            prefs.remove(Keys.SESSION_EXPIRED)
            prefs.remove(Keys.BACKEND)
            prefs.remove(Keys.INITIALIZED)
            prefs.remove(Keys.CLOUD_TOKEN)
            prefs.remove(Keys.CLOUD_ENVELOPE)
            prefs.remove(Keys.CLOUD_USERNAME)
            prefs.remove(Keys.CLOUD_USER_ID)
            prefs.remove(Keys.CLOUD_VAULT)
            // server_url and server_offset_ms are kept
        }
    }

    private object Keys {
        val SERVER_URL = stringPreferencesKey("server_url")
        val API_KEY = stringPreferencesKey("api_key")
        val USERNAME = stringPreferencesKey("username")
        // String-typed successor of the old Long "active_child_id" key; see
        // ACTIVE_CHILD_ID_LONG_TO_STRING.
        val ACTIVE_CHILD_ID = stringPreferencesKey("active_child_id_s")
        val SERVER_OFFSET_MS = longPreferencesKey("server_offset_ms")
        val SESSION_EXPIRED = booleanPreferencesKey("session_expired")
        val BACKEND = stringPreferencesKey("backend")
        val INITIALIZED = booleanPreferencesKey("backend_initialized")
        val CLOUD_TOKEN = stringPreferencesKey("cloud_token")
        val CLOUD_ENVELOPE = stringPreferencesKey("cloud_envelope")
        val CLOUD_USERNAME = stringPreferencesKey("cloud_username")
        val CLOUD_USER_ID = stringPreferencesKey("cloud_user_id")
        val CLOUD_VAULT = stringPreferencesKey("cloud_vault")
    }

    private companion object {
        // The old "active_child_id" Long key, no longer read or written by ACTIVE_CHILD_ID
        // above -- without this migration, an upgrading install's saved active child would
        // be lost.
        val OLD_ACTIVE_CHILD_ID = longPreferencesKey("active_child_id")
        val ACTIVE_CHILD_ID_LONG_TO_STRING = object : DataMigration<Preferences> {
            // After a successful migrate removes the old key, this returns false, so the migration
            // runs at most once per stored value.
            override suspend fun shouldMigrate(currentData: Preferences): Boolean =
                currentData.asMap().containsKey(OLD_ACTIVE_CHILD_ID)

            override suspend fun migrate(currentData: Preferences): Preferences {
                // For example, a stored Long 42 becomes the String "42" under the new key, and the
                // old key is removed.
                val oldValue = currentData.asMap()[OLD_ACTIVE_CHILD_ID] ?: return currentData
                // Any other stored type leaves the data as it is.
                val newValue = when (oldValue) {
                    is Number -> oldValue.toString()
                    is String -> oldValue
                    else -> return currentData
                }
                // Works on a mutable copy; currentData itself is left unchanged.
                return currentData.toMutablePreferences().apply {
                    remove(OLD_ACTIVE_CHILD_ID)
                    // If the new key already holds a value, the migrated old value replaces it.
                    this[Keys.ACTIVE_CHILD_ID] = newValue
                }.toPreferences()
            }

            // migrate keeps no extra state, so cleanUp has nothing to release.
            override suspend fun cleanUp() {}
        }
    }
}
