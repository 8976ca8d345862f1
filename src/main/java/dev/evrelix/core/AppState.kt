/*
 * Holds the app's whole state as one immutable, serializable value, with checks in the constructor
 * that every instance, whether built in code or decoded, must pass. `initial` builds the starting
 * state, and every other field takes its default.
 */
package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
public data class AppState(
    val platform: PlatformKind,
    val phase: Phase,
    @Required val savedSettings: TimingSettings = TimingSettings(),
    @Required val activeSettings: TimingSettings = savedSettings,
    @Required val rules: Rules = Rules(),
    @Required val progress: Progress = Progress(),
    @Required val lastResult: AttemptResult? = null,
    val lastTime: TimePoint,
    @Required val cycleId: Long = 0L,
    @Required val generation: Long = 0L,
    @Required val exerciseIndex: Int = 0,
    @Required val nextAttemptId: Long = 1L,
    @Required val lastSettledAttemptId: Long = 0L,
    @Required val enabledIntent: Boolean = true,
    @Required val evidence: Map<SourceKind, SourceEvidence> = emptyMap(),
    @Required val pendingEvents: List<EngineEvent> = emptyList(),
    @Required val seenEventIds: Set<String> = emptySet(),
    @Required val expandedFactIds: Set<String> = emptySet(),
    @Required val activeInputSegments: Set<String> = emptySet(),
    @Required val activeReminder: PostRequest? = null,
    @Required val expectedDeadlines: Map<DeadlineKind, EngineEffect.ScheduleDeadline> = emptyMap(),
    @Required val sleepingSince: TimePoint? = null,
    @Required val deferredFinishNotification: PostRequest? = null,
    @Required val finishPost: PostRequest? = null,
    @Required val deliveryUnavailable: Boolean = false,
    val mobile: MobilePresence = MobilePresence(),
) {
    init {
        // `require` throws IllegalArgumentException on failure. For example, `exerciseIndex = 4`
        // is rejected, because only 0 to 3 are allowed.
        require(cycleId >= 0 && generation >= 0 && exerciseIndex in 0..3)
        // The settled id must stay below the next id to hand out. With the defaults 1 and 0 this
        // holds; `next = 5` with `settled = 5` fails.
        require(nextAttemptId > 0 && lastSettledAttemptId >= 0 && lastSettledAttemptId < nextAttemptId)
        // Phase timestamps that carry an epoch must match `lastTime.epoch`, and later marks must
        // not precede earlier ones in monotonic milliseconds. Phases in the `else` branch are not
        // checked.
        when (val current = phase) {
            is Phase.Working -> require(
                current.intervalStart.epoch == lastTime.epoch &&
                    current.lastInputAt.monotonicMs >= current.intervalStart.monotonicMs
            )
            is Phase.Reminder -> require(
                current.openedAt.epoch == lastTime.epoch &&
                    current.lastInputAt.epoch == lastTime.epoch
            )
            is Phase.RestDone -> require(
                current.startedAt.epoch == lastTime.epoch &&
                    current.finishedAt.monotonicMs >= current.startedAt.monotonicMs
            )
            is Phase.Paused -> require(current.resumeAt.epoch == lastTime.epoch)
            else -> Unit
        }
    }

    public companion object {
        /**
         * `enabledIntent` mirrors `enabled`. Because `Unavailable` falls to the `else` branch of
         * `init`, this state passes the checks.
         */
        public fun initial(platform: PlatformKind, at: TimePoint, enabled: Boolean = true): AppState =
            AppState(
                platform = platform,
                phase =
                    if (enabled) Phase.Unavailable(UnavailableReason.INITIALIZING)
                    else Phase.Off,
                lastTime = at,
                enabledIntent = enabled,
            )
    }
}
