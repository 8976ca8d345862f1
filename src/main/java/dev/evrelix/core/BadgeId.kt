package dev.evrelix.core

import kotlinx.serialization.Serializable

/**
 * Identity of a badge: which progression [line] it belongs to and its milestone [threshold].
 * Validated against the catalogue (TOTAL_THRESHOLDS / STREAK_THRESHOLDS).
 */
@Serializable
data class BadgeId(val line: BadgeLine, val threshold: Int) {
    /**
     * Construction fails with IllegalArgumentException when the threshold is not listed for its
     * line, so a decoded BadgeId cannot hold an unknown milestone.
     */
    init {
        require(threshold in if (line == BadgeLine.TOTAL) TOTAL_THRESHOLDS else STREAK_THRESHOLDS)
    }

    /**
     * The same value, such as 5 or 15, can appear on both lines; equality covers line and
     * threshold, so ALL still holds seven distinct IDs.
     */
    companion object {
        /** Thresholds of the total-break line. */
        val TOTAL_THRESHOLDS: List<Int> = listOf(1, 5, 15, 100)

        /** Thresholds of the consecutive-day streak line. */
        val STREAK_THRESHOLDS: List<Int> = listOf(5, 15, 30)

        /** All badge IDs (4 TOTAL + 3 STREAK). */
        val ALL: Set<BadgeId>
            get() = TOTAL_THRESHOLDS.map { BadgeId(BadgeLine.TOTAL, it) }.toSet() +
                STREAK_THRESHOLDS.map { BadgeId(BadgeLine.STREAK, it) }
    }
}
