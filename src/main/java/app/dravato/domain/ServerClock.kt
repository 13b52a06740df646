package app.dravato.domain

import kotlin.math.abs

/**
 * Server-aligned time: the device clock plus the last sampled server offset.
 */
class ServerClock(private val clock: Clock) {

    @Volatile private var offsetMs: Long = 0
    @Volatile private var lastPersistedOffsetMs: Long = 0
    @Volatile var offsetListener: ((Long) -> Unit)? = null

    fun nowMillis(): Long = clock.nowMillis() + offsetMs

    fun currentOffsetMillis(): Long = offsetMs

    /** Restores a previously persisted offset. */
    fun restoreOffset(offsetMillis: Long) {
        offsetMs = offsetMillis
        // Sets the persisted baseline too, so the restored value doesn't notify again.
        lastPersistedOffsetMs = offsetMillis
    }

    /** Records offset = server - device; notifies the listener when it moved past the persist threshold. */
    fun onServerTimeSample(serverEpochMillis: Long): Long {
        val offset = serverEpochMillis - clock.nowMillis()
        offsetMs = offset
        // Compares with the last persisted offset, not the last sample, so slow drift adds up.
        // From a persisted 0, samples of 20 s then 40 s notify only on the 40 s one.
        if (abs(offset - lastPersistedOffsetMs) > PERSIST_THRESHOLD_MS) {
            // Updated before notifying, so later samples measure from the value just handed out.
            lastPersistedOffsetMs = offset
            offsetListener?.invoke(offset)
        }
        return offset
    }

    companion object {
        /** Persist only a big change, not drift. */
        const val PERSIST_THRESHOLD_MS = 30_000L
    }
}
