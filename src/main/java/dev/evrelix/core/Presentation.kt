/*
 * Turns an app state and a display time into a CorePresentation snapshot for the UI, covering
 * countdowns, elapsed fractions, quiet-time figures and phase flags. presentation first settles on
 * one monotonic "now". It then derives each deadline from phase start times plus the active
 * settings and runs them through remainingAt and elapsedFraction, which clamp times at zero and
 * fractions to 0..1. The state is only read, never changed.
 */
package dev.evrelix.core

import kotlin.math.min

/**
 * Builds the transient UI state for this app state.
 *
 * When [displayNow] shares the epoch of the last recorded time, the later of the two
 * monotonic samples is used; otherwise the last recorded time is used, so the display
 * never runs behind it.
 */
fun AppState.presentation(displayNow: TimePoint): CorePresentation {
    val now =
        if (displayNow.epoch == lastTime.epoch) {
            // For example, a display time of 5_000 and a last time of 4_000 in the same epoch give
            // 5_000; in a different epoch the result is 4_000.
            maxOf(displayNow.monotonicMs, lastTime.monotonicMs)
        } else {
            lastTime.monotonicMs
        }
    val androidPresent = platform == PlatformKind.ANDROID && mobile.present
    // While the user is present on Android, quiet time is not measured, so quiet stays zero and
    // no quiet pause is shown.
    val quietSince =
        if (androidPresent) {
            null
        } else {
            when (phase) {
                is Phase.Working -> phase.lastInputAt
                is Phase.Reminder -> phase.lastInputAt
                else -> null
            }
        }
    // Quiet is the time since the last input, clamped at zero. For example, now 10_000 with the
    // last input at 7_000 gives 3_000.
    val quiet = quietSince?.let { (now - it.monotonicMs).coerceAtLeast(0) } ?: 0L
    // Only Working and Reminder have a deadline, and the later `!!` uses rely on exactly this.
    val deadline =
        when (phase) {
            is Phase.Working -> phase.intervalStart.monotonicMs + activeSettings.workMs
            is Phase.Reminder -> phase.openedAt.monotonicMs + activeSettings.windowMs
            else -> null
        }

    // Paused counts down to resumeAt rather than to a settings-based deadline.
    val phaseRemaining =
        when (phase) {
            is Phase.Working -> remainingAt(now, deadline!!)
            is Phase.Reminder -> remainingAt(now, deadline!!)
            is Phase.Paused -> remainingAt(now, phase.resumeAt.monotonicMs)
            else -> null
        }
    val phaseProgress =
        when (phase) {
            is Phase.Working -> elapsedFraction(phaseRemaining, activeSettings.workMs)
            is Phase.Reminder -> elapsedFraction(phaseRemaining, activeSettings.windowMs)
            else -> null
        }
    // Preparation never lasts longer than the reminder window. For example, a window of 30_000 and
    // preparationMs of 10_000 give 10_000.
    val preparationDuration = min(activeSettings.windowMs, rules.preparationMs).coerceAtLeast(0L)
    val preparationDeadline = (phase as? Phase.Reminder)?.let { it.openedAt.monotonicMs + preparationDuration }
    val preparationRemaining = preparationDeadline?.let { remainingAt(now, it) }
    // Because the comparison is strict, preparing turns false exactly at the preparation deadline.
    val preparing = preparationDeadline != null && now < preparationDeadline
    val preparationProgress =
        if (preparationDeadline != null && preparationDuration > 0) {
            (1f - (preparationDeadline - now).toFloat() / preparationDuration)
                .coerceIn(0f, 1f)
        } else {
            // A zero preparation duration yields null here rather than dividing by zero.
            null
        }
    // Both branches work out to restMs minus quiet. For example, restMs 60_000 with quiet 15_000
    // leaves 45_000. Zero quiet, as during Android presence, gives null.
    val quietRemaining =
        when (phase) {
            is Phase.Working ->
                if (quiet <= 0) {
                    null
                } else {
                    (activeSettings.restMs - quiet).coerceAtLeast(0)
                }
            is Phase.Reminder ->
                if (quiet <= 0) {
                    null
                } else {
                    (phase.lastInputAt.monotonicMs + activeSettings.restMs - now).coerceAtLeast(0)
                }
            else -> null
        }
    // Continuing that example, 45_000 left of 60_000 gives a progress of 0.25.
    val quietProgress =
        if (quietRemaining == null || activeSettings.restMs <= 0) {
            null
        } else {
            (1f - quietRemaining.toFloat() / activeSettings.restMs)
                .coerceIn(0f, 1f)
        }
    val phaseDeadlineRemaining = if (phase is Phase.Reminder) remainingAt(now, deadline!!) else null
    // Outside a reminder, the id is the one-based exercise index, so index 0 gives "E-1".
    val exerciseId = (phase as? Phase.Reminder)?.exerciseId ?: "E-${exerciseIndex + 1}"
    // restBonusEligible needs quiet tracking and a span from the interval start to the last input
    // of at least bonusThresholdMs. attemptStarted needs quiet of at least attemptMs.
    return CorePresentation(
        phase = phase,
        remainingMs = phaseRemaining,
        countdownProgress = phaseProgress,
        windowRemainingMs = phaseDeadlineRemaining,
        exerciseId = exerciseId,
        activeSettings = activeSettings,
        savedSettings = savedSettings,
        progress = progress,
        lastOutcome = lastResult?.outcome,
        unavailableReason = (phase as? Phase.Unavailable)?.reason,
        deliveryUnavailable = deliveryUnavailable,
        autoPauseMs = quiet,
        autoPaused = quietSince != null && quiet > 0,
        restCredited = phase is Phase.RestDone,
        restBonus = (phase as? Phase.RestDone)?.bonus ?: false,
        reminderOpen = phase is Phase.Reminder,
        preparing = preparing,
        preparationRemainingMs = preparationRemaining,
        preparationProgress = preparationProgress,
        attemptStarted = phase is Phase.Reminder && quiet >= activeSettings.attemptMs,
        restRemainingMs = quietRemaining,
        restProgress = quietProgress,
        restBonusEligible =
            phase is Phase.Working &&
                quietSince != null &&
                phase.lastInputAt.monotonicMs - phase.intervalStart.monotonicMs >= activeSettings.bonusThresholdMs,
        lastBonus = lastResult?.bonus ?: false,
        present = androidPresent,
        incomingCall = platform == PlatformKind.ANDROID && mobile.incomingCall,
    )
}

/**
 * A deadline that has already passed reports 0 instead of a negative value.
 */
private fun remainingAt(
    now: Long,
    deadline: Long,
): Long = (deadline - now).coerceAtLeast(0)

private fun elapsedFraction(
    remaining: Long?,
    total: Long,
): Float? {
    // A null remaining time or a total of zero or less has no meaningful fraction.
    if (remaining == null || total <= 0) return null
    // For example, 15_000 remaining of a 60_000 total gives 0.75.
    return (1f - remaining.toFloat() / total).coerceIn(0f, 1f)
}
