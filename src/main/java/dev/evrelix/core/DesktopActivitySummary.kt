package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Summary of desktop input activity.
 */
@Serializable
data class DesktopActivitySummary(
    @Required val presses: List<TimePoint> = emptyList(),
    @Required val motionSegments: List<InputSegment> = emptyList(),
    @Required val holdSegments: List<InputSegment> = emptyList(),
    /** Whether the recorded activity is complete. */
    @Required val complete: Boolean = true,
)
