/*
 * Holds work, window and rest minutes, rejects values outside the companion ranges, and derives
 * millisecond durations.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class TimingSettings(
    @Required val workMinutes: Int = 30,
    @Required val windowMinutes: Int = 5,
    @Required val restMinutes: Int = 3,
) {
    val workMs: Long get() = workMinutes * 60_000L
    val windowMs: Long get() = windowMinutes * 60_000L
    val restMs: Long get() = restMinutes * 60_000L
    val attemptMs: Long get() = restMs / 2
    /**
     * A third of work time, rounded up: 30 gives (30 + 2) / 3 = 10 minutes.
     */
    val bonusThresholdMs: Long get() = maxOf(1, (workMinutes + 2) / 3) * 60_000L

    init {
        // Throws IllegalArgumentException on any out-of-range field.
        require(workMinutes in WORK_RANGE)
        require(windowMinutes in WINDOW_RANGE)
        require(restMinutes in REST_RANGE)
    }

    companion object {
        val WORK_RANGE = 5..120
        val WINDOW_RANGE = 1..15
        val REST_RANGE = 1..15
    }
}
