/*
 * Holds an identified input span, checked on construction, and whether it ended.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
data class InputSegment(
    val id: String,
    val start: TimePoint,
    val observedUntil: TimePoint,
    val ended: Boolean,
) {
    init {
        // A shared epoch lets the next check compare the two monotonic times.
        require(id.isNotBlank() && start.epoch == observedUntil.epoch)
        require(start.monotonicMs <= observedUntil.monotonicMs)
    }
}
