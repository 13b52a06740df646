package app.dravato.domain

import java.time.Instant

/**
 * Wall-clock indirection. [Clock.SYSTEM] reads the system clock; [Clock.fixed]
 * always returns the same instant.
 */
fun interface Clock {
    /** The current wall-clock time as milliseconds since the Unix epoch (UTC). */
    fun nowMillis(): Long

    companion object {
        /**
         * Follows the device wall clock, so it can jump when the system time changes. Successive
         * reads are not guaranteed to increase.
         */
        val SYSTEM: Clock = Clock { System.currentTimeMillis() }

        /** Clock that always returns [epochMillis]. */
        fun fixed(epochMillis: Long): Clock = Clock { epochMillis }
    }
}

fun Long.asInstant(): Instant = Instant.ofEpochMilli(this)
