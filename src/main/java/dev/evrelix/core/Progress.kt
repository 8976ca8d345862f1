/*
 * Counts successes and the current streak, and awards a badge once its line's count reaches the
 * badge threshold; broken resets only the streak.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/** Durable achievement state. */
@Serializable
public data class Progress(
    @Required val total: Long = 0,
    @Required val streak: Long = 0,
    @Required val badges: Set<BadgeId> = emptySet(),
) {
    init {
        require(total >= 0)
        // Streak never exceeds total, since both grow together and only the streak is reset.
        require(streak in 0..total)
        require(badges.all { total >= it.threshold })
    }

    internal fun succeeded(): Progress {
        check(total < Long.MAX_VALUE && streak < Long.MAX_VALUE)
        val nextTotal = total + 1
        val nextStreak = streak + 1
        // Rechecks every badge, and the set union drops badges already held.
        val earned = BadgeId.ALL.filter {
            (if (it.line == BadgeLine.TOTAL) nextTotal else nextStreak) >= it.threshold
        }
        return Progress(nextTotal, nextStreak, badges + earned)
    }

    internal fun broken(): Progress = copy(streak = 0)
}
