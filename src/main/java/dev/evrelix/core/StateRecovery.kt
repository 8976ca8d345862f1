/*
 * Rebuilds the app state from a stored snapshot after a break in the process, trying three paths
 * in order. If the live state has the same platform, clock epoch and rules version, and time has
 * not gone backward, it is resumed in place. Otherwise, if a gap-rest proof matches the live
 * reminder, the rest is credited as a bonus success. Failing both, the state is rebuilt from the
 * durable part alone. Each path returns a new stored snapshot whose live part carries the durable
 * revision, plus a boolean flag.
 */
package dev.evrelix.core

object StateRecovery {
    fun recover(
        snapshot: StoredSnapshot,
        platform: PlatformKind,
        now: TimePoint,
        mode: RecoveryMode,
        gapRest: GapRestProof? = null,
    ): Recovery {
        val live = snapshot.live
        // Resuming needs monotonic time not to move backward within an epoch: a last time of 5000
        // and now of 4000 fails this test and drops to the later paths.
        if (mode == RecoveryMode.SAME_CONTINUITY && live != null &&
            live.state.platform == platform && live.state.lastTime.epoch == now.epoch &&
            live.state.lastTime.monotonicMs <= now.monotonicMs &&
            live.state.rules.version == Rules.RULES_VERSION
        ) {
            // Same continuity: keep the live state, open a new cycle and clear transient runtime data.
            val resumed = live.state.copy(
                cycleId = live.state.cycleId + 1,
                generation = live.state.generation + 1,
                lastTime = now,
                pendingEvents = emptyList(),
                activeInputSegments = emptySet(),
                expectedDeadlines = emptyMap(),
                sleepingSince = null,
                mobile = MobilePresence(),
            )
            // Notification posts keep their prior dispatch state, and every other outbox effect is
            // reset to READY.
            val priorOutbox = live.outbox.map { item ->
                if (item.effect is EngineEffect.PostNotification) item else item.copy(dispatchState = DispatchState.READY)
            }
            // The durable part is rebuilt from the resumed state under the stored revision, and
            // the live snapshot is tagged with that same revision.
            val durableResumed = DurableSnapshot.from(resumed, snapshot.durable.revision)
            return Recovery(
                StoredSnapshot(durable = durableResumed, live = LiveSnapshot(durableResumed.revision, resumed, priorOutbox)),
                false,
            )
        }

        val durable = snapshot.durable
        // Supported is true when no live rules version exists or it equals the current one, so a
        // mismatched version skips gap-rest crediting.
        val supported = live?.state?.rules?.version == null || live.state.rules.version == Rules.RULES_VERSION
        // Crediting needs enabled intent, a live state and a proof; if any is missing, the durable
        // rebuild below is used.
        if (supported && durable.enabledIntent && live != null && gapRest != null) {
            val provenRest = provenGapRest(live.state, now, gapRest)
            if (provenRest != null) {
                // Active settings come from the live state because provenGapRest checked the proof
                // against those live settings.
                var restored = AppState.initial(platform, now, durable.enabledIntent).copy(
                    savedSettings = durable.settings,
                    activeSettings = live.state.activeSettings,
                    progress = durable.progress,
                    exerciseIndex = durable.exerciseIndex,
                    nextAttemptId = durable.nextAttemptId,
                    lastSettledAttemptId = durable.lastSettledAttemptId,
                )
                val progressBefore = restored.progress
                val progressAfter = progressBefore.succeeded()
                // newBadges is the set difference, so it holds only badges earned by this
                // recovered success.
                val newBadges = progressAfter.badges - progressBefore.badges
                val summary = AttemptResult(
                    provenRest.attemptId, Outcome.SUCCESS, provenRest.startedAt,
                    provenRest.finishedAt, now, newBadges, bonus = true,
                )
                restored = restored.copy(
                    phase = Phase.RestDone(provenRest.startedAt, provenRest.finishedAt, bonus = true),
                    progress = progressAfter,
                    lastResult = summary,
                    lastTime = now,
                    cycleId = live.state.cycleId,
                    generation = live.state.generation + 1,
                    lastSettledAttemptId = provenRest.attemptId,
                )
                val durableResult = DurableSnapshot.from(restored, durable.revision)
                return Recovery(
                    StoredSnapshot(durable = durableResult, live = LiveSnapshot(durableResult.revision, restored)),
                    true,
                )
            }
        }

        // Active settings are reset to the saved durable settings, and live runtime data is
        // dropped.
        var state = AppState.initial(platform, now, durable.enabledIntent).copy(
            savedSettings = durable.settings,
            activeSettings = durable.settings,
            progress = durable.progress,
            exerciseIndex = durable.exerciseIndex,
            nextAttemptId = durable.nextAttemptId,
            lastSettledAttemptId = durable.lastSettledAttemptId,
        )
        // An unsettled live reminder attempt is closed with an UNKNOWN outcome: with a live
        // attempt 7 and last settled 6, attempt 7 is settled, but attempt 6 would be left as is.
        if (mode != RecoveryMode.DURABLE_ONLY_RESTORE && live != null) {
            (live.state.phase as? Phase.Reminder)?.attemptId?.let { attemptId ->
                if (attemptId > state.lastSettledAttemptId) {
                    state = state.copy(
                        lastResult = AttemptResult(attemptId, Outcome.UNKNOWN, null, now, now),
                        lastSettledAttemptId = attemptId,
                    )
                }
            }
        }
        // A live state from another rules version makes the phase unavailable, but only when
        // enabled intent is set.
        if (live?.state?.rules?.version != null && live.state.rules.version != Rules.RULES_VERSION && durable.enabledIntent) {
            state = state.copy(
                phase = Phase.Unavailable(UnavailableReason.UNSUPPORTED_POLICY),
            )
        }
        val durableResult = DurableSnapshot.from(state, durable.revision)
        return Recovery(
            StoredSnapshot(durable = durableResult, live = LiveSnapshot(durableResult.revision, state)),
            durable.enabledIntent,
        )
    }

    private data class GapRest(val attemptId: Long, val startedAt: TimePoint, val finishedAt: TimePoint)

    /**
     * Accepts the proof only for an unsettled Reminder with the same attempt id, input lasting at
     * least attemptMs and a rest end inside the gap. Example: lastInputAt 1000 and restMs 3000
     * give a finish at 4000, which passes with last time 3500 and now 6000 but fails with now
     * 3900.
     */
    private fun provenGapRest(previous: AppState, now: TimePoint, proof: GapRestProof): GapRest? {
        val reminder = previous.phase as? Phase.Reminder ?: return null
        if (reminder.attemptId != proof.attemptId || proof.attemptId <= previous.lastSettledAttemptId) return null
        val settings = previous.activeSettings
        /**
         * With attemptMs 2000 and last input at 1000, the last recorded time must be at least
         * 3000.
         */
        if (previous.lastTime.monotonicMs - reminder.lastInputAt.monotonicMs < settings.attemptMs) return null
        val finished = reminder.lastInputAt.plusMillis(settings.restMs)
        if (finished.epoch != now.epoch || finished.monotonicMs < previous.lastTime.monotonicMs || finished.monotonicMs > now.monotonicMs) return null
        return GapRest(proof.attemptId, reminder.lastInputAt, finished)
    }
}
