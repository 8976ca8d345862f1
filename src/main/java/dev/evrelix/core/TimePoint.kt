/*
 * Holds a non-blank epoch label with monotonic and UTC millisecond readings, and advances both
 * readings by the same non-negative amount.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
data class TimePoint(
    val epoch: String,
    val monotonicMs: Long,
    val utcMs: Long,
) {
    init {
        require(epoch.isNotBlank())
        require(monotonicMs >= 0)
    }

    fun plusMillis(duration: Long): TimePoint {
        // Rejects negative durations and monotonic overflow.
        require(duration >= 0 && monotonicMs <= Long.MAX_VALUE - duration)
        // For example, monotonicMs 100 and utcMs 5000 plus 50 become 150 and 5050.
        return copy(monotonicMs = monotonicMs + duration, utcMs = utcMs + duration)
    }
}
