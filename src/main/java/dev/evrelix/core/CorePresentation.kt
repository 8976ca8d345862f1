package dev.evrelix.core

/**
 * The view model the user interface consumes; everything the presentation layer needs. [phase] drives what the panel,
 * overlay, and reminder screen show; [remainingMs]/[countdownProgress] is the countdown shown for the current phase.
 * [windowRemainingMs] is the remaining exercise availability window. [exerciseId] is the exercise the current
 * reminder/rest focuses on (or null). [restRemainingMs] is the rest countdown while resting, null otherwise, and
 * [restProgress] its fraction elapsed. [activeSettings] are the live monitoring settings; [savedSettings] are the last
 * saved values. [progress] is the tally behind the status area. [lastOutcome] is the last reminder result, or null
 * while nothing needs showing.
 *
 * [unavailableReason] names why monitoring cannot run, for the panel to show an explanation. [deliveryUnavailable] is
 * true while a reminder could not be delivered, so the work panel can show a warning. [autoPauseMs] is the auto-pause
 * duration the work panel shows; [autoPaused] says the app set the pause. [restCredited] and [restBonus] report the
 * idle credit of the current pause; [restBonusEligible] is true while a rest could still count as [restBonus], so the
 * status panel can announce it. [lastBonus] reports whether the last result earned the bonus. [reminderOpen] is true
 * while the eye-rest reminder surface is showing. [preparing] is the prompt before the available window;
 * [preparationRemainingMs] is its countdown, and [preparationProgress] its fraction complete for the progress ring.
 * [attemptStarted] is true once the user has advanced from that prompt.
 *
 * [present] and [incomingCall] mirror the engine's presence and call state. They are pure observation; no policy
 * lives here.
 */
data class CorePresentation(
    val phase: Phase,
    val remainingMs: Long?,
    val countdownProgress: Float?,
    val windowRemainingMs: Long?,
    val exerciseId: String?,
    val activeSettings: TimingSettings,
    val savedSettings: TimingSettings,
    val progress: Progress,
    val lastOutcome: Outcome?,
    val unavailableReason: UnavailableReason?,
    val deliveryUnavailable: Boolean,
    val autoPauseMs: Long,
    val autoPaused: Boolean,
    val restCredited: Boolean,
    val restBonus: Boolean,
    val reminderOpen: Boolean,
    val preparing: Boolean,
    val preparationRemainingMs: Long? = null,
    val preparationProgress: Float? = null,
    val attemptStarted: Boolean,
    val restRemainingMs: Long?,
    val restProgress: Float? = null,
    val restBonusEligible: Boolean,
    val lastBonus: Boolean,
    val present: Boolean = false,
    val incomingCall: Boolean = false
)
