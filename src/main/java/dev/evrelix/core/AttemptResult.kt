/*
 * Serializable record of one attempt: its outcome, an optional start time, its logical finish and
 * processing times, badges and a bonus flag.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class AttemptResult(
    val attemptId: Long,
    val outcome: Outcome,
    val startedAt: TimePoint?,
    val logicalFinishedAt: TimePoint,
    val processedAt: TimePoint,
    @Required val newBadges: Set<BadgeId> = emptySet(),
    @Required val bonus: Boolean = false,
)
