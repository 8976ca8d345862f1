/*
 * Reduces one batch of reducer input against an `AppState` and returns the resulting state with
 * the effects it produced. `execute` first rejects clock breaks and unsupported rules, then stores
 * source evidence, ingests events into a pending queue, and drains that queue together with phase
 * timers in time order up to the instant all required sources have covered. It then reconciles
 * scheduled deadline timers with the timers the final phase needs. Every step replaces the shared
 * `state` with a modified copy and appends to `effects`, and `lose` is the common path into
 * `Phase.Unavailable`. Evidence must be stored before events are ingested, because an event's
 * staleness is judged against the registration generation on file for its source.
 */
package dev.evrelix.core

/**
 * Holds the working state and effect list for a single reduction; helpers read `state` after
 * earlier helpers have replaced it, so call order inside a step decides what each helper sees.
 */
internal class Run(initial: AppState, private val input: ReducerInput) {
    private var state = initial
    /**
     * Effects are appended in the order the transitions happen, so a cancel for a reminder
     * precedes any post made later in the same run.
     */
    private val effects = mutableListOf<EngineEffect>()
    /**
     * The processing instant is the upper bound for evidence, event and fact times, and the
     * fallback instant for `lose`.
     */
    private val processed get() = input.processedAt
    /**
     * Read on every access, so it only changes when `startWorking` copies `savedSettings` into
     * `activeSettings`; a saved change never alters a cycle already running.
     */
    private val settings get() = state.activeSettings

    fun execute(): Reduction {
        // A new epoch, or a monotonic clock behind the last processed time, makes stored times
        // incomparable. For example, lastTime 5000 and processed 4000 in the same epoch ends the
        // run here without looking at evidence or events.
        if (
            processed.epoch != state.lastTime.epoch ||
            processed.monotonicMs < state.lastTime.monotonicMs
        ) {
            lose(UnavailableReason.CLOCK_DISCONTINUITY, processed)
            return Reduction(state, effects)
        }
        // Policy version 2 is the only one the engine runs. Anything else is tolerated only while
        // the engine is Off or already unavailable for that reason, so Disable can still turn it off.
        if (
            state.rules.version != Rules.RULES_VERSION && state.phase != Phase.Off &&
            state.phase != Phase.Unavailable(UnavailableReason.UNSUPPORTED_POLICY)
        ) {
            // Returns before deadlines are synchronized, so no timers are scheduled for this
            // batch.
            lose(UnavailableReason.UNSUPPORTED_POLICY, processed)
            return Reduction(state, effects)
        }
        // Must run before ingestion: `stale` compares each event's registration generation with
        // the evidence stored here.
        acceptEvidence()
        input.events.forEach(::ingest)
        // Deadlines are reconciled only after draining, against the phase the batch ends in.
        drain()
        synchronizeDeadlines()
        return Reduction(state, effects.toList())
    }

    /**
     * Desktop relies on input and lifecycle sources; every other platform needs activity, calls
     * and lifecycle.
     */
    private fun requiredSources() = if (state.platform == PlatformKind.DESKTOP) {
        setOf(SourceKind.INPUT, SourceKind.LIFECYCLE)
    } else {
        setOf(SourceKind.ACTIVITY, SourceKind.CALLS, SourceKind.LIFECYCLE)
    }

    /**
     * In these phases no work cycle runs, so health losses are not reported again and most input
     * is discarded by `drain`.
     */
    private fun inactive() = state.phase == Phase.Off || state.phase is Phase.Paused ||
        state.phase is Phase.Unavailable

    /**
     * Applies each evidence report in turn; a failed report triggers `lose` but later reports in
     * the list are still examined.
     */
    private fun acceptEvidence() {
        input.evidence.forEach { report ->
            val previous = state.evidence[report.source]
            // A report from an older registration than the one on file is ignored outright.
            if (previous != null && report.registrationGeneration < previous.registrationGeneration) {
                return@forEach
            }
            if (report.completeBefore.epoch != state.lastTime.epoch) {
                lose(UnavailableReason.CLOCK_DISCONTINUITY, processed)
                return@forEach
            }
            // `completeBefore` is exclusive, so it may sit 1 ms past `processed` and still only
            // cover up to `processed`. With processed 1000, a report at 1001 is accepted and one
            // at 1002 is a violation.
            if (
                report.completeBefore.monotonicMs > processed.monotonicMs &&
                report.completeBefore.monotonicMs - processed.monotonicMs > 1
            ) {
                lose(UnavailableReason.EVIDENCE_VIOLATION, processed)
                return@forEach
            }
            // A higher registration generation means the source was registered again, so
            // observation had a gap; the new report is still stored below.
            if (previous != null && report.registrationGeneration > previous.registrationGeneration) {
                if (!inactive()) lose(UnavailableReason.OBSERVATION_LOST, processed)
            }
            // Within one registration, coverage may not move backwards; such a report is dropped
            // so stored evidence never regresses.
            if (
                previous != null &&
                report.registrationGeneration == previous.registrationGeneration &&
                report.completeBefore.monotonicMs < previous.completeBefore.monotonicMs
            ) {
                return@forEach
            }
            // Stored even when unhealthy, so `sourceHealthy` sees the latest health on the next
            // check.
            state = state.copy(evidence = state.evidence + (report.source to report))
            // Only required sources affect availability, and only while a cycle runs; optional
            // sources may report any health.
            if (
                report.source in requiredSources() &&
                report.health != SourceHealth.HEALTHY &&
                !inactive()
            ) {
                lose(UnavailableReason.OBSERVATION_LOST, processed)
            }
        }
    }

    /**
     * A required source with no report counts as unhealthy, as does a report from a past epoch.
     */
    private fun sourceHealthy() = requiredSources().all { source ->
        val report = state.evidence[source]
        report != null && report.health == SourceHealth.HEALTHY &&
            report.completeBefore.epoch == state.lastTime.epoch
    }

    // Latest instant up to which every required source has reported complete evidence.
    private fun frontier(): Long? {
        if (!sourceHealthy()) return null
        // `getValue` cannot fail here because `sourceHealthy` confirmed every report exists. With
        // INPUT at 2000 and LIFECYCLE at 1500 the frontier is 1499, the last millisecond both have
        // covered.
        return requiredSources().minOf { state.evidence.getValue(it).completeBefore.monotonicMs } - 1
    }

    private fun stale(event: EngineEvent): Boolean {
        // Events carrying a source must come from the registration currently on file; an event
        // whose source has no report never matches a stored generation unless its own generation
        // is null.
        if (event.source != null && event.registrationGeneration != state.evidence[event.source]?.registrationGeneration) {
            return true
        }
        if (event.source != null && event.at.epoch != state.lastTime.epoch) return true
        // A deadline event only counts if its token is still the one expected for that kind;
        // tokens replaced by `synchronizeDeadlines` or `startWorking` arrive stale.
        if (event.payload is EventPayload.DeadlineReached) {
            val expected = state.expectedDeadlines[event.payload.token.kind]
            if (expected?.token != event.payload.token) return true
        }
        // Post results only matter for requests still being tracked: the open reminder, the
        // pending finish post or the deferred finish.
        return event.payload is EventPayload.PostResolved && event.payload.request !in listOf(
            state.activeReminder,
            state.finishPost,
            state.deferredFinishNotification
        )
    }

    private fun ingest(event: EngineEvent) {
        // Stale and already seen events are dropped with no effect and without being recorded.
        if (stale(event) || event.eventId in state.seenEventIds) return
        // The id is recorded before the time checks below, so an event rejected for its time is
        // not reconsidered if delivered again.
        state = state.copy(seenEventIds = (state.seenEventIds + event.eventId).takeLastSet(4096))
        // An event stamped after the processing instant cannot yet have happened and counts as an
        // evidence violation.
        if (event.at.monotonicMs > processed.monotonicMs) {
            lose(UnavailableReason.EVIDENCE_VIOLATION, processed)
            return
        }
        if (event.at.epoch != state.lastTime.epoch) {
            lose(UnavailableReason.CLOCK_DISCONTINUITY, processed)
            return
        }
        // Intent is cleared as soon as the event is ingested, even though the stop itself runs
        // later in `drain`; `stop` then sets intent from whether it was a pause.
        if (event.payload == EventPayload.Disable || event.payload == EventPayload.ExplicitExit) {
            state = state.copy(enabledIntent = false)
        }
        when (val payload = event.payload) {
            is EventPayload.SaveSettings -> {
                // Settings are saved immediately rather than queued; they take effect at the next
                // `startWorking`.
                state = state.copy(savedSettings = payload.settings)
            }
            is EventPayload.PostResolved -> resolvePost(payload)
            is EventPayload.DesktopActivity -> {
                // A partial desktop summary cannot be split safely, so the engine stops at the
                // summary's time instead of guessing missing input.
                if (!payload.summary.complete) {
                    lose(UnavailableReason.INCOMPLETE_INPUT, event.at)
                    return
                }
                expand(event, payload.summary)
            }
            else -> {
                // Queued events may not predate processed time, because `drain` only moves
                // `lastTime` forward.
                if (event.at.monotonicMs < state.lastTime.monotonicMs) {
                    lose(UnavailableReason.EVIDENCE_VIOLATION, event.at)
                    return
                }
                enqueue(event)
            }
        }
    }

    // Splits a desktop activity summary into individual input facts.
    private fun expand(parent: EngineEvent, summary: DesktopActivitySummary) {
        summary.presses.forEachIndexed { index, at ->
            enqueueFact(parent, "press:$index", at, InputPulse)
        }
        fun segments(prefix: String, items: List<InputSegment>) = items.forEach { item ->
            enqueueFact(parent, "$prefix:${item.id}:start", item.start, SegmentStart("$prefix:${item.id}"), stableId = true)
            enqueueFact(parent, "$prefix:${item.id}:touch", item.observedUntil, InputPulse)
            if (item.ended) {
                enqueueFact(parent, "$prefix:${item.id}:end", item.observedUntil, SegmentEnd("$prefix:${item.id}"), stableId = true)
            }
        }
        segments("motion", summary.motionSegments)
        segments("hold", summary.holdSegments)
    }

    private fun enqueueFact(
        parent: EngineEvent,
        suffix: String,
        at: TimePoint,
        payload: EventPayload,
        stableId: Boolean = false
    ) {
        // Stable ids ignore the parent event id so facts repeated across summaries collide in
        // `expandedFactIds`.
        val id = if (stableId) "${parent.source}:${parent.registrationGeneration}:$suffix" else "${parent.eventId}:$suffix"
        // The id is recorded even when the time check below fails, so a bad fact is rejected only
        // once.
        if (id in state.expandedFactIds) return
        state = state.copy(expandedFactIds = (state.expandedFactIds + id).takeLastSet(8192))
        // A fact must fall between the last processed time and the processing instant, inclusive,
        // in the current epoch.
        if (at.epoch != state.lastTime.epoch ||
            at.monotonicMs < state.lastTime.monotonicMs ||
            at.monotonicMs > processed.monotonicMs
        ) {
            lose(UnavailableReason.EVIDENCE_VIOLATION, at)
            return
        }
        // The fact inherits source, registration generation and causal order from its summary.
        enqueue(
            EngineEvent(
                id,
                at,
                payload,
                parent.source,
                parent.registrationGeneration,
                parent.causalOrder
            )
        )
    }

    private fun enqueue(event: EngineEvent) {
        // An id already waiting in the queue is not added twice.
        if (state.pendingEvents.any { it.eventId == event.eventId }) return
        state = state.copy(pendingEvents = state.pendingEvents + event)
    }

    // Processes pending events and timer boundaries in time order up to the safe frontier.
    private fun drain() {
        // Each pass does one unit of work (a catch-up transition, a dropped or applied event, or a
        // timer) and loops; it breaks once nothing can move.
        var iterations = 0
        while (++iterations < 100_000) {
            // Transitions already due at `lastTime` are handled before any event or timer is
            // considered.
            if (catchUp()) continue
            val candidate = state.pendingEvents.sortedWith(
                EventIdComparator(PriorityComparator(CausalOrderComparator(MonotonicMsComparator()), this))
            ).firstOrNull()
            // While inactive, input facts are discarded instead of waiting, so they cannot replay
            // after the engine restarts.
            if (candidate != null && irrelevantInCurrentPhase(candidate.payload)) {
                state = state.copy(pendingEvents = state.pendingEvents.filterNot { it.eventId == candidate.eventId })
                continue
            }
            val boundaryPair = nextBoundary()
            val safe = frontier()
            val eventCanRun = candidate?.takeIf { canProcess(it, safe) }
            // A timer fires first when it is within the frontier and no later than the runnable
            // event; on a tie it wins. With a boundary and an event both at 3000 and a frontier of
            // 3500, the boundary advances first.
            if (
                boundaryPair != null &&
                safe != null &&
                boundaryPair.second.monotonicMs <= safe &&
                (
                    eventCanRun == null ||
                        boundaryPair.second.monotonicMs <= eventCanRun.at.monotonicMs
                    )
            ) {
                advanceBoundary(boundaryPair.first, boundaryPair.second)
                continue
            }
            if (eventCanRun != null) {
                state = state.copy(pendingEvents = state.pendingEvents.filterNot { it.eventId == eventCanRun.eventId })
                // Dequeued before the check, so a backwards event is consumed rather than retried.
                if (eventCanRun.at.monotonicMs < state.lastTime.monotonicMs) {
                    lose(UnavailableReason.EVIDENCE_VIOLATION, eventCanRun.at)
                    continue
                }
                // `lastTime` moves to the event's time before `apply`, so handlers and `settle`
                // observe it as the current instant.
                state = state.copy(lastTime = eventCanRun.at)
                apply(eventCanRun)
                continue
            }
            // With nothing runnable, an active engine moves `lastTime` to the frontier, stopping 1
            // ms before a blocked event: lastTime 1000, frontier 5000 and a blocked event at 3000
            // give 2999, so that event later stays in order.
            if (safe != null && safe > state.lastTime.monotonicMs && !inactive()) {
                val endpoint = candidate?.let { minOf(safe, it.at.monotonicMs - 1) } ?: safe
                if (endpoint > state.lastTime.monotonicMs) state = state.copy(lastTime = pointAt(endpoint))
            }
            break
        }
        // The loop exits at 100,000 only when it never broke, which signals a transition that
        // keeps reporting progress.
        check(iterations < 100_000) { "Non-progressing reducer boundary" }
    }

    private fun catchUp(): Boolean {
        // Nothing times out while the desktop sleeps; `boundaries` is empty too.
        if (state.sleepingSince != null) return false
        val at = state.lastTime
        // Expiring a call grace period counts as progress, since it may touch input and change the
        // phase.
        if (expireCallGrace(at)) return true
        return when (val phase = state.phase) {
            is Phase.Working -> if (silenceRuns && at.monotonicMs >= phase.lastInputAt.monotonicMs + settings.restMs) {
                restFromSilence(phase, at)
                true
            } else if (
                at.monotonicMs >= phase.intervalStart.monotonicMs + settings.workMs
            ) {
                openReminder(phase, at)
                true
            } else false
            is Phase.Reminder -> if (silenceRuns && at.monotonicMs >= phase.lastInputAt.monotonicMs + settings.restMs) {
                finishRest(phase, at)
                true
            } else if (
                at.monotonicMs > windowDeadline(phase) &&
                !attemptStartedAt(phase, windowDeadline(phase)) &&
                !windowSilencePending(phase)
            ) {
                expireWindow(phase, at)
                true
            } else false
            else -> false
        }
    }

    /**
     * Settings, observation loss, enable and recover never wait for the frontier. While inactive
     * only stop commands and deadlines run and anything else waits; while active an event waits
     * until every required source has covered its time.
     */
    private fun canProcess(event: EngineEvent, safe: Long?): Boolean = when (event.payload) {
        is EventPayload.SaveSettings,
        is EventPayload.ObservationLost,
        is EventPayload.Enable,
        is EventPayload.Recover -> true
        else -> if (inactive()) {
            event.payload is EventPayload.Disable || event.payload is EventPayload.Pause ||
                event.payload is EventPayload.ExplicitExit ||
                event.payload is EventPayload.DeadlineReached
        } else safe != null && event.at.monotonicMs <= safe
    }

    /**
     * Not private: the Run itself is handed to `PriorityComparator` in `drain`.
     */
    fun priority(payload: EventPayload) = when (payload) {
        is EventPayload.PostResolved -> 0
        is EventPayload.AndroidObservation,
        InputPulse,
        is SegmentStart,
        is SegmentEnd -> 1
        EventPayload.Disable, EventPayload.Pause, EventPayload.ExplicitExit -> 2
        is EventPayload.DeadlineReached -> 9
        else -> 3
    }

    private fun irrelevantInCurrentPhase(payload: EventPayload): Boolean = inactive() &&
        (
            payload is EventPayload.AndroidObservation ||
                payload == InputPulse ||
                payload is SegmentStart ||
                payload is SegmentEnd ||
                payload == EventPayload.DesktopSleepStarted ||
                payload == EventPayload.DesktopWoke
            )

    private fun windowDeadline(phase: Phase.Reminder) =
        phase.openedAt.monotonicMs + settings.windowMs
    /**
     * True when silence since the last input had lasted `attemptMs` by `at`; always false while
     * mobile presence counts as present.
     */
    private fun attemptStartedAt(phase: Phase.Reminder, at: Long) =
        silenceRuns && at - phase.lastInputAt.monotonicMs >= settings.attemptMs
    /**
     * Silence timing is suspended while the mobile presence record counts as present.
     */
    private val silenceRuns get() = !state.mobile.present

    /**
     * Lists the timers the current phase needs: call grace, rest by silence, work limit, reminder
     * window or pause end; the PAUSE entry exists so a timer gets scheduled, since
     * `advanceBoundary` does nothing for it.
     */
    private fun boundaries() = buildList<Pair<DeadlineKind, TimePoint>> {
        if (state.sleepingSince != null) return@buildList
        state.mobile.callPresenceSince?.let {
            add(DeadlineKind.CALL_GRACE to it.plusMillis(state.rules.callGraceMs))
        }
        when (val phase = state.phase) {
            is Phase.Working -> {
                if (silenceRuns) add(DeadlineKind.REST to phase.lastInputAt.plusMillis(settings.restMs))
                add(DeadlineKind.WORK to phase.intervalStart.plusMillis(settings.workMs))
            }
            is Phase.Reminder -> {
                if (silenceRuns) add(DeadlineKind.REST to phase.lastInputAt.plusMillis(settings.restMs))
                add(DeadlineKind.WINDOW to phase.openedAt.plusMillis(settings.windowMs))
            }
            is Phase.Paused -> add(DeadlineKind.PAUSE to phase.resumeAt)
            else -> Unit
        }
    }.filter { it.second.epoch == state.lastTime.epoch && it.second.monotonicMs > state.lastTime.monotonicMs }

    /**
     * `minByOrNull` keeps the first of equal times, so call grace precedes rest and rest precedes
     * work or window.
     */
    private fun nextBoundary() = boundaries().minByOrNull { it.second.monotonicMs }

    private fun advanceBoundary(kind: DeadlineKind, at: TimePoint) {
        // `lastTime` moves to the boundary first so transitions use the boundary instant.
        state = state.copy(lastTime = at)
        // Grace expiry may touch input and change the phase, so each branch below re-reads the
        // phase and re-checks its condition.
        if (kind != DeadlineKind.CALL_GRACE) expireCallGrace(at)
        when (kind) {
            DeadlineKind.REST -> when (val phase = state.phase) {
                is Phase.Working -> if (silenceRuns && at.monotonicMs >= phase.lastInputAt.monotonicMs + settings.restMs) restFromSilence(phase, at)
                is Phase.Reminder -> if (silenceRuns && at.monotonicMs >= phase.lastInputAt.monotonicMs + settings.restMs) finishRest(phase, at)
                else -> Unit
            }
            DeadlineKind.WORK -> (state.phase as? Phase.Working)?.let {
                if (at.monotonicMs >= it.intervalStart.monotonicMs + settings.workMs) openReminder(it, at)
            }
            DeadlineKind.WINDOW -> (state.phase as? Phase.Reminder)?.let {
                if (
                    it.openedAt.monotonicMs + settings.windowMs <= at.monotonicMs &&
                    !attemptStartedAt(it, at.monotonicMs) &&
                    !windowSilencePending(it)
                ) expireWindow(it, at)
            }
            DeadlineKind.PAUSE,
            DeadlineKind.QUALIFICATION,
            DeadlineKind.PREPARATION,
            DeadlineKind.INPUT_THRESHOLD -> Unit
            // Call grace boundaries do nothing here; with `lastTime` now at the grace end,
            // `expireCallGrace` in the next `catchUp` clears it.
            DeadlineKind.CALL_GRACE -> Unit
        }
    }

    private fun apply(event: EngineEvent) {
        val at = event.at
        when (val payload = event.payload) {
            // Ignored while a cycle runs. A new cycle starts only if evidence extends past this
            // instant; otherwise the engine waits as Unavailable(INITIALIZING), with observation
            // enabled in both cases.
            EventPayload.Enable, EventPayload.Recover -> if (inactive()) {
                state = state.copy(enabledIntent = true)
                if (sourceHealthyAt(at)) startWorking(at) else state =
                    state.copy(phase = Phase.Unavailable(UnavailableReason.INITIALIZING))
                effects += EngineEffect.SetObservationEnabled(true)
            }
            EventPayload.Disable, EventPayload.Pause, EventPayload.ExplicitExit ->
                stop(payload == EventPayload.Pause, at)
            is EventPayload.SaveSettings -> state = state.copy(savedSettings = payload.settings)
            is EventPayload.ObservationLost -> if (state.phase != Phase.Off || state.enabledIntent) {
                if (state.phase !is Phase.Paused) {
                    lose(payload.reason, at)
                }
            }
            is EventPayload.PostResolved -> resolvePost(payload)
            is EventPayload.AndroidObservation -> android(payload, at)
            InputPulse -> touch(at)
            is SegmentStart -> {
                state = state.copy(activeInputSegments = state.activeInputSegments + payload.id)
                touch(at)
            }
            is SegmentEnd -> {
                state = state.copy(activeInputSegments = state.activeInputSegments - payload.id)
                touch(at)
            }
            EventPayload.DesktopSleepStarted -> if (
                state.platform == PlatformKind.DESKTOP && state.phase != Phase.Off
            ) state = state.copy(sleepingSince = at)
            // Waking clears sleep even if no sleep was recorded, and posts a finish notification
            // deferred during sleep.
            EventPayload.DesktopWoke -> {
                state = state.copy(sleepingSince = null)
                state.deferredFinishNotification?.let {
                    effects += EngineEffect.PostNotification(it)
                    state = state.copy(deferredFinishNotification = null, finishPost = it)
                }
            }
            is EventPayload.DeadlineReached -> if (payload.token.kind == DeadlineKind.PAUSE) {
                val paused = state.phase as? Phase.Paused ?: return
                if (at.monotonicMs >= paused.resumeAt.monotonicMs) {
                    // The new cycle starts at the scheduled resume time rather than the event
                    // time, so a late timer event does not shorten the next interval.
                    if (sourceHealthyAt(paused.resumeAt)) {
                        startWorking(paused.resumeAt)
                    } else {
                        state = state.copy(phase = Phase.Unavailable(UnavailableReason.INITIALIZING))
                    }
                    effects += EngineEffect.SetObservationEnabled(true)
                }
            }
            is EventPayload.DesktopActivity -> error("Desktop summary must be normalized before drain")
        }
    }

    /**
     * Only the request still tracked changes state; delivery counts as unavailable whenever the
     * outcome is not `Posted`.
     */
    private fun resolvePost(payload: EventPayload.PostResolved) {
        val posted = payload.outcome is PostOutcome.Posted
        when (payload.request.kind) {
            NotificationKind.REMINDER -> if (state.activeReminder == payload.request) {
                state = state.copy(deliveryUnavailable = !posted)
            }
            NotificationKind.REST_FINISHED -> if (state.finishPost == payload.request) {
                // The finish post stops being tracked once resolved, so a repeat result is stale.
                state = state.copy(finishPost = null, deliveryUnavailable = !posted)
            }
        }
    }

    /**
     * Records input at `at`, keeping the later of old and new times so out of order input cannot
     * shorten silence.
     */
    private fun touch(at: TimePoint) {
        when (val phase = state.phase) {
            is Phase.Working -> state = state.copy(
                phase = phase.copy(lastInputAt = later(phase.lastInputAt, at))
            )
            is Phase.Reminder -> when {
                // Input after `attemptMs` of silence breaks a started rest: attemptMs 5000, last
                // input 10000 and input at 16000 give a gap of 6000, a missed attempt.
                at.monotonicMs - phase.lastInputAt.monotonicMs >= settings.attemptMs ->
                    breakAttempt(phase, at)
                at.monotonicMs >= windowDeadline(phase) -> expireWindow(phase, at)
                else -> state = state.copy(
                    phase = phase.copy(lastInputAt = later(phase.lastInputAt, at))
                )
            }
            is Phase.RestDone -> if (at.monotonicMs >= phase.finishedAt.monotonicMs) {
                startWorking(at)
            }
            else -> Unit
        }
    }

    private fun android(observation: EventPayload.AndroidObservation, at: TimePoint) {
        // Observations matter only on Android and while a cycle runs.
        if (state.platform != PlatformKind.ANDROID || inactive()) return
        if (observation.activity == AndroidActivity.AMBIGUOUS) {
            lose(UnavailableReason.AMBIGUOUS_RETURN, at)
            return
        }
        // Call state is updated before activity so `presence` sees a call that began in this
        // observation.
        calls(observation.callState, at)
        when (observation.activity) {
            AndroidActivity.RESTING -> quietScreen(at)
            AndroidActivity.WORKING,
            AndroidActivity.INTENTIONAL_RETURN -> presence(at)
            AndroidActivity.AUTOMATIC_WAKE,
            AndroidActivity.AMBIGUOUS -> Unit
        }
    }

    private fun calls(call: CallState, at: TimePoint) {
        val m = state.mobile
        when (call) {
            // Only the first ringing or incoming report sets the call start; later ones keep it.
            CallState.RINGING, CallState.INCOMING_ACTIVE -> {
                if (m.incomingCallSince == null) {
                    state = state.copy(mobile = m.copy(incomingCallSince = at))
                }
            }
            CallState.OUTGOING_ACTIVE,
            CallState.ACTIVE_VERIFIED,
            CallState.INITIALIZING,
            CallState.UNAVAILABLE -> Unit
            // Only verified idle states end a call; unknown or initializing states leave it open.
            CallState.IDLE_VERIFIED, CallState.NO_TELEPHONY_VERIFIED -> endIncomingCall(at)
        }
    }

    private fun endIncomingCall(at: TimePoint) {
        val m = state.mobile
        if (m.incomingCallSince == null && m.callPresenceSince == null) return
        val hadGrace = m.callPresenceSince != null
        state = state.copy(mobile = m.copy(incomingCallSince = null, callPresenceSince = null))
        // If presence was held back by a call grace, the end of the call counts as input at that
        // instant.
        if (hadGrace) touch(at)
    }

    /**
     * A resting observation ends the presence streak and marks the instant silence begins by
     * moving `lastInputAt` up to it.
     */
    private fun quietScreen(at: TimePoint) {
        val m = state.mobile
        // True only when no presence was ever seen; an ended streak with a stored end time does
        // not count.
        val confirmedNoWake = m.presentSince == null && m.presentUntil == null
        if (m.presentSince != null || confirmedNoWake) {
            state = state.copy(
                mobile = m.copy(
                    presentSince = null,
                    presentUntil = at,
                    callPresenceSince = null
                )
            )
            when (val phase = state.phase) {
                is Phase.Working -> state = state.copy(
                    phase = phase.copy(lastInputAt = later(phase.lastInputAt, at))
                )
                is Phase.Reminder -> state = state.copy(
                    phase = phase.copy(lastInputAt = later(phase.lastInputAt, at))
                )
                else -> Unit
            }
        } else if (m.callPresenceSince != null) {
            state = state.copy(mobile = m.copy(callPresenceSince = null))
        }
    }

    /**
     * Presence extends the streak end each time but counts as input only when a streak starts,
     * unless a call grace holds it back.
     */
    private fun presence(at: TimePoint) {
        val m = state.mobile
        val startStreak = m.presentSince == null
        val streakStart = m.presentSince ?: at
        val nextMobile = m.copy(presentSince = streakStart, presentUntil = at)
        if (m.callPresenceSince != null) {
            state = state.copy(mobile = nextMobile)
            // During grace presence is not input: with callGraceMs 10000 and grace from 1000,
            // presence at 8000 returns here, while at 11000 grace clears and `touch` runs.
            if (at.monotonicMs - m.callPresenceSince.monotonicMs < state.rules.callGraceMs) return
            state = state.copy(mobile = state.mobile.copy(callPresenceSince = null))
            touch(at)
            return
        }
        // A new streak during an incoming call starts the grace period instead of counting as
        // input.
        if (m.incomingCallSince != null && startStreak) {
            state = state.copy(mobile = nextMobile.copy(callPresenceSince = at))
            return
        }
        state = state.copy(mobile = nextMobile)
        if (startStreak) touch(at)
    }

    private fun expireCallGrace(at: TimePoint): Boolean {
        // Returns true only when it cleared the grace and touched input, which `catchUp` counts as
        // progress.
        val start = state.mobile.callPresenceSince ?: return false
        if (at.monotonicMs - start.monotonicMs < state.rules.callGraceMs) return false
        state = state.copy(mobile = state.mobile.copy(callPresenceSince = null))
        touch(at)
        return true
    }

    /**
     * A rest completed without a reminder settles as attempt 0, so `lastSettledAttemptId` is
     * unchanged.
     */
    private fun restFromSilence(phase: Phase.Working, at: TimePoint) {
        val finished = phase.lastInputAt.plusMillis(settings.restMs)
        // The bonus requires enough work before the silence: intervalStart 0, last input 900000
        // and a threshold of 600000 earn it.
        val bonus = phase.lastInputAt.monotonicMs - phase.intervalStart.monotonicMs >=
            settings.bonusThresholdMs
        settle(0, Outcome.SUCCESS, phase.lastInputAt, finished, bonus)
        state = state.copy(
            phase = Phase.RestDone(phase.lastInputAt, finished, bonus),
            generation = state.generation + 1
        )
        finishNotification(finished, 0)
    }

    private fun finishRest(phase: Phase.Reminder, at: TimePoint) {
        val finished = phase.lastInputAt.plusMillis(settings.restMs)
        // A rest completed during a reminder always carries the bonus.
        settle(phase.attemptId, Outcome.SUCCESS, phase.lastInputAt, finished, true)
        state = state.copy(
            phase = Phase.RestDone(phase.lastInputAt, finished, true),
            generation = state.generation + 1
        )
        finishNotification(finished, phase.attemptId)
    }

    private fun breakAttempt(phase: Phase.Reminder, at: TimePoint) {
        settle(phase.attemptId, Outcome.MISSED, phase.lastInputAt, at, false)
        startWorking(at)
    }

    private fun miss(phase: Phase.Reminder, at: TimePoint, logicalFinishedAt: TimePoint) {
        settle(phase.attemptId, Outcome.MISSED, null, logicalFinishedAt, false)
        startWorking(at)
    }

    /**
     * With presence proven the expired window counts as missed; otherwise the outcome is unknown,
     * which leaves progress unchanged.
     */
    private fun expireWindow(phase: Phase.Reminder, at: TimePoint) {
        if (presenceProven(phase)) {
            miss(phase, at, at)
        } else {
            settle(phase.attemptId, Outcome.UNKNOWN, null, at, false)
            startWorking(at)
        }
    }

    /**
     * On Android, once presence is proven and input followed the reminder, a silence can still
     * finish, so the window stays open.
     */
    private fun windowSilencePending(phase: Phase.Reminder) =
        state.platform == PlatformKind.ANDROID &&
            silenceRuns &&
            presenceProven(phase) &&
            phase.lastInputAt.monotonicMs >= phase.openedAt.monotonicMs

    /**
     * Outside Android presence is assumed; on Android it requires an ongoing streak or one ending
     * at or after the reminder opened.
     */
    private fun presenceProven(phase: Phase.Reminder) =
        state.platform != PlatformKind.ANDROID ||
            state.mobile.presentSince != null ||
            state.mobile.presentUntil?.monotonicMs?.let { it >= phase.openedAt.monotonicMs } == true

    private fun settle(
        attemptId: Long,
        outcome: Outcome,
        startedAt: TimePoint?,
        logicalFinishedAt: TimePoint,
        bonus: Boolean
    ) {
        val old = state.progress
        // Success changes progress only with the bonus; missed and cancelled break it; unknown
        // keeps it.
        val progress = when (outcome) {
            Outcome.SUCCESS -> if (bonus) old.succeeded() else old
            Outcome.MISSED, Outcome.CANCELLED -> old.broken()
            Outcome.UNKNOWN -> old
        }
        state = state.copy(
            progress = progress,
            lastResult = AttemptResult(
                attemptId,
                outcome,
                startedAt,
                logicalFinishedAt,
                processed,
                progress.badges - old.badges,
                bonus
            ),
            lastSettledAttemptId = if (attemptId > 0) {
                maxOf(state.lastSettledAttemptId, attemptId)
            } else {
                state.lastSettledAttemptId
            }
        )
        // Any settlement withdraws the open reminder.
        closeReminder()
    }

    private fun closeReminder() {
        val request = state.activeReminder ?: return
        effects += EngineEffect.CancelNotification(request.notificationId, request.effectId)
        state = state.copy(activeReminder = null)
    }

    private fun openReminder(phase: Phase.Working, at: TimePoint) {
        val id = state.nextAttemptId
        // The token generation equals the generation the state moves to below. The exercise index
        // cycles through four: index 3 gives label E-4 and wraps to 0.
        val request = PostRequest(
            "reminder:$id",
            "eye-break:reminder:$id",
            PostToken(id, state.generation + 1),
            NotificationKind.REMINDER,
            "E-${state.exerciseIndex + 1}"
        )
        state = state.copy(
            phase = Phase.Reminder(at, phase.lastInputAt, id, request.notificationId, request.exerciseId),
            generation = state.generation + 1,
            exerciseIndex = (state.exerciseIndex + 1) % 4,
            nextAttemptId = id + 1,
            activeReminder = request
        )
        effects += EngineEffect.PostNotification(request)
    }

    // Posts the rest-finished notification, or defers it while the desktop is asleep.
    private fun finishNotification(logicalFinishedAt: TimePoint, attemptId: Long) {
        // Including cycle, attempt and finish time gives each rest its own notification id.
        val id =
            "finish:${state.cycleId}:$attemptId:${logicalFinishedAt.monotonicMs}"
        val request = PostRequest(
            id,
            "eye-break:$id",
            PostToken(attemptId, state.generation),
            NotificationKind.REST_FINISHED,
            logicalFinishedAt = logicalFinishedAt
        )
        if (state.sleepingSince != null) {
            state = state.copy(deferredFinishNotification = request)
        } else {
            state = state.copy(finishPost = request)
            effects += EngineEffect.PostNotification(request)
        }
    }

    private fun stop(pause: Boolean, at: TimePoint) {
        when (val phase = state.phase) {
            is Phase.Reminder -> settle(phase.attemptId, Outcome.CANCELLED, phase.lastInputAt, at, false)
            is Phase.Working, is Phase.Unavailable -> {
                state = state.copy(progress = state.progress.broken())
            }
            else -> Unit
        }
        closeReminder()
        effects += EngineEffect.SetObservationEnabled(false)
        // Intent stays set only for a pause, so the pause deadline can restart the engine; pending
        // events are kept.
        state = state.copy(
            phase = if (pause) Phase.Paused(at.plusMillis(state.rules.manualPauseMs)) else Phase.Off,
            generation = state.generation + 1,
            enabledIntent = pause,
            activeInputSegments = emptySet(),
            activeReminder = null,
            deferredFinishNotification = null,
            mobile = MobilePresence()
        )
    }

    private fun startWorking(at: TimePoint) {
        // A new cycle id makes `synchronizeDeadlines` drop every timer from the previous cycle.
        state = state.copy(
            phase = Phase.Working(at, at),
            activeSettings = state.savedSettings,
            cycleId = state.cycleId + 1,
            generation = state.generation + 1,
            activeReminder = null,
            sleepingSince = null
        )
    }

    private fun lose(reason: UnavailableReason, at: TimePoint) {
        // The loss is placed at `at` unless that would move time backwards or cross epochs, in
        // which case the processing instant is used.
        val safeAt = if (at.epoch == state.lastTime.epoch && at.monotonicMs >= state.lastTime.monotonicMs) at else processed
        // After a clock break no queued time is comparable, so the whole queue is dropped;
        // otherwise events later than the loss are kept.
        val retained = if (reason == UnavailableReason.CLOCK_DISCONTINUITY) {
            emptyList()
        } else {
            state.pendingEvents.filter {
                it.at.epoch == safeAt.epoch && it.at.monotonicMs > safeAt.monotonicMs
            }
        }
        when (val phase = state.phase) {
            is Phase.Reminder -> settle(phase.attemptId, Outcome.UNKNOWN, phase.lastInputAt, safeAt, false)
            else -> Unit
        }
        closeReminder()
        effects += EngineEffect.SetObservationEnabled(false)
        // `lastTime` may adopt the new epoch here, so later checks compare against it; evidence
        // stays stored.
        state = state.copy(
            phase = Phase.Unavailable(reason),
            lastTime = safeAt,
            generation = state.generation + 1,
            pendingEvents = retained,
            activeInputSegments = emptySet(),
            activeReminder = null,
            sleepingSince = null,
            deferredFinishNotification = null,
            mobile = MobilePresence()
        )
    }

    // Cancels outdated deadline timers and schedules the missing ones.
    private fun synchronizeDeadlines() {
        // Only the first boundary per kind is taken; the map keeps insertion order.
        val desired = boundaries().fold(linkedMapOf<DeadlineKind, TimePoint>()) { acc, pair ->
            acc.putIfAbsent(pair.first, pair.second)
            acc
        }
        // A timer is kept only if it is due at the same time and belongs to the current cycle; all
        // others are cancelled.
        val retained = state.expectedDeadlines.filter {
            desired[it.key] == it.value.at && it.value.token.cycleId == state.cycleId
        }
        state.expectedDeadlines.filterKeys { it !in retained }.values.forEach {
            effects += EngineEffect.CancelDeadline(it.token)
        }
        // Each new timer takes the next generation: from 12, two new timers get 13 and 14 and the
        // state ends at 14.
        var generation = state.generation
        val scheduled = desired.filterKeys { it !in retained }
            .map { (kind, at) ->
                EngineEffect.ScheduleDeadline(
                    EffectToken(state.cycleId, ++generation, kind),
                    at
                )
            }.onEach { effects += it }.associateBy { it.token.kind }
        state = state.copy(
            generation = generation,
            expectedDeadlines = retained + scheduled
        )
    }

    /**
     * Builds a point in the current epoch at the given monotonic time.
     */
    private fun pointAt(monotonic: Long) =
        state.lastTime.plusMillis(monotonic - state.lastTime.monotonicMs)

    /**
     * On equal times the first argument is kept.
     */
    private fun later(a: TimePoint, b: TimePoint) =
        if (a.monotonicMs >= b.monotonicMs) a else b

    /**
     * Evidence must extend strictly past `at`, because `completeBefore` is exclusive: coverage
     * ending at 2000 supports starting at 1999 but not at 2000.
     */
    private fun sourceHealthyAt(at: TimePoint) = sourceHealthy() &&
        requiredSources().all { state.evidence.getValue(it).completeBefore.monotonicMs > at.monotonicMs }
}
