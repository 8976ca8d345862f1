/*
 * Runs the engine over a persisted snapshot: open loads or recovers stored state, accept reduces
 * input into a new state plus effects queued in an outbox, and dispatch runs those effects through
 * the executor. Every change goes through persist, which commits revision expectedRevision+1
 * before replacing the in-memory snapshot. Calls must not overlap, and after one failed commit the
 * session stops working and reports an unavailable state.
 */
package dev.evrelix.core

import java.util.concurrent.CancellationException

/**
 * Posts reuse their request's effectId, so the same notification keeps one id across revisions;
 * other effects embed the occurrence, e.g. occurrence "5:2" with enabled true gives
 * "operation:5:2:observe:true".
 */
internal fun EngineEffect.identity(occurrence: String): String = when (this) {
    is EngineEffect.PostNotification -> request.effectId
    is EngineEffect.CancelNotification -> "operation:$occurrence:cancel:$effectId"
    is EngineEffect.ScheduleDeadline -> "operation:$occurrence:schedule:${token.cycleId}:${token.generation}:${token.kind}"
    is EngineEffect.CancelDeadline -> "operation:$occurrence:cancel-deadline:${token.cycleId}:${token.generation}:${token.kind}"
    is EngineEffect.SetObservationEnabled -> "operation:$occurrence:observe:$enabled"
}

class EngineSession private constructor(
    initial: StoredSnapshot,
    private val store: StateStore,
    private val executor: EffectExecutor,
    private var expectedRevision: Long?,
) {
    private var snapshot = initial
    private var busy = false
    /**
     * Set by persist on any failed commit and never cleared, so later accept and dispatchPending
     * calls return the state without reducing or dispatching.
     */
    private var storageFailed = false

    companion object {
        suspend fun open(
            platform: PlatformKind,
            now: TimePoint,
            store: StateStore,
            executor: EffectExecutor,
            mode: RecoveryMode = RecoveryMode.CRASH_OR_REBOOT,
            gapRest: GapRestProof? = null,
        ): SessionOpen {
            // Load exceptions become a Blocked open, while CancellationException is rethrown so
            // coroutine cancellation still propagates.
            val loaded = try {
                store.load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                StoreLoad.Blocked("load_exception")
            }
            return when (val load = loaded) {
                StoreLoad.Missing -> {
                    // A fresh state is wrapped as revision 0; expectedRevision stays null, so the
                    // first persist also writes revision 0.
                    val initial = AppState.initial(platform, now)
                    SessionOpen.Opened(
                        EngineSession(
                            initial = StoredSnapshot(durable = DurableSnapshot.from(initial, 0), live = LiveSnapshot(0, initial)),
                            store = store,
                            executor = executor,
                            expectedRevision = null,
                        ),
                    )
                }
                is StoreLoad.Blocked -> SessionOpen.Blocked(load.reason)
                is StoreLoad.Loaded -> {
                    // The loaded revision becomes expectedRevision, so the next commit targets
                    // that revision plus one.
                    val recovered = StateRecovery.recover(load.snapshot, platform, now, mode, gapRest)
                    SessionOpen.Opened(
                        EngineSession(
                            initial = recovered.snapshot,
                            store = store,
                            executor = executor,
                            expectedRevision = load.snapshot.revision,
                        ),
                    )
                }
            }
        }
    }

    val state: AppState get() = snapshot.live!!.state
    val storedSnapshot: StoredSnapshot get() = snapshot

    suspend fun accept(input: ReducerInput): AppState {
        check(!busy) { "EngineSession requires one sequential owner" }
        if (storageFailed) return state
        busy = true
        try {
            val reduction = BreakEngine.reduce(state, input)
            // Posts whose request appears in a PostResolved event of this input leave the existing
            // outbox before new effects merge in.
            val resolved = input.events.mapNotNull { (it.payload as? EventPayload.PostResolved)?.request }.toSet()
            val beforePending = snapshot.live!!.outbox.filterNot {
                (it.effect as? EngineEffect.PostNotification)?.request in resolved
            }
            // Effect ids derive from the next revision and the effect index, so
            // replaying the same input yields the same ids and duplicates are skipped.
            val nextRevision = (expectedRevision ?: -1L) + 1L
            // A new effect is appended only if its id is not queued yet, so an existing entry such
            // as a post with the same request effectId keeps its dispatch state.
            val recoveredAndNew = reduction.effects.mapIndexed { index, effect ->
                val id = effect.identity("$nextRevision:$index")
                PendingEffect(id, effect)
            }.fold(beforePending) { acc, candidate ->
                if (acc.any { it.id == candidate.id }) acc else acc + candidate
            }
            // Reconciles against the reduced state, so READY posts it no longer wants are dropped
            // in the same commit.
            val withSatisfiedPosts = reconcileReadyPosts(reduction.state, recoveredAndNew)
            // Effects run only after the new state and outbox are committed.
            if (persist(reduction.state, withSatisfiedPosts, input.processedAt)) dispatch(input.processedAt)
            return state
        } finally {
            busy = false
        }
    }

    suspend fun dispatchPending(processedAt: TimePoint): AppState {
        check(!busy) { "EngineSession requires one sequential owner" }
        if (storageFailed) return state
        busy = true
        try {
            val indeterminate = snapshot.live!!.outbox.filter {
                it.dispatchState == DispatchState.IN_FLIGHT && it.effect is EngineEffect.PostNotification
            }
            if (indeterminate.isNotEmpty()) {
                // In-flight posts cannot be retried safely; drop them from the
                // outbox and mark delivery unavailable instead.
                val cleaned = snapshot.live!!.outbox.filterNot { it in indeterminate }
                // The drop and the deliveryUnavailable flag commit together; if that commit fails
                // nothing is dispatched.
                val suppressed = state.copy(
                    deliveryUnavailable = true,
                )
                if (!persist(suppressed, cleaned, processedAt)) return state
            }
            dispatch(processedAt)
            return state
        } finally {
            busy = false
        }
    }

    private suspend fun dispatch(at: TimePoint) {
        // Drop READY posts that were cancelled or are no longer current before
        // dispatching; the state itself is left unchanged.
        val reconciled = reconcileReadyPosts(state, snapshot.live!!.outbox)
        // Commits only when reconciliation removed something; a failed commit here stops all
        // dispatch.
        if (reconciled != snapshot.live!!.outbox && !persist(state, reconciled, at)) return
        // Keeps every non-post effect whatever its state and only READY posts, so a non-post left
        // IN_FLIGHT is executed again without being re-marked.
        val ready = snapshot.live!!.outbox.filterNot {
            it.dispatchState != DispatchState.READY && it.effect is EngineEffect.PostNotification
        }
        for (item in ready) {
            if (storageFailed) return
            // Re-reads the entry because each persist in this loop replaces the outbox.
            val current = snapshot.live!!.outbox.firstOrNull { it.id == item.id } ?: continue
            // An in-flight post may already have been shown; never post it again.
            if (current.dispatchState == DispatchState.IN_FLIGHT && current.effect is EngineEffect.PostNotification) continue
            if (current.dispatchState == DispatchState.READY) {
                // Durably mark the effect IN_FLIGHT before executing it.
                val inFlight = snapshot.live!!.outbox.map {
                    if (it.id == item.id) it.copy(dispatchState = DispatchState.IN_FLIGHT) else it
                }
                if (!persist(state, inFlight, at)) return
            }
            // If execute throws, the exception leaves the method with the effect still IN_FLIGHT
            // in the committed outbox.
            executor.execute(item.effect)
            // Posts stay in the outbox as IN_FLIGHT; other effects are removed
            // once executed.
            if (item.effect !is EngineEffect.PostNotification) {
                val settled = snapshot.live!!.outbox.filterNot { it.id == item.id }
                if (!persist(state, settled, at)) return
            }
        }
    }

    private fun reconcileReadyPosts(next: AppState, outbox: List<PendingEffect>): List<PendingEffect> {
        // Ids named by CancelNotification effects in the same outbox; the cancel effects
        // themselves are kept.
        val cancelled = outbox.mapNotNull { (it.effect as? EngineEffect.CancelNotification)?.effectId }.toSet()
        return outbox.filterNot { item ->
            val post = item.effect as? EngineEffect.PostNotification
            // Only READY posts can be dropped; IN_FLIGHT posts are never removed here.
            post != null && item.dispatchState == DispatchState.READY && (
                post.request.effectId in cancelled ||
                    when (post.request.kind) {
                        NotificationKind.REMINDER -> next.activeReminder != post.request
                        // A finish notice stays while it is the current or the
                        // deferred finish post.
                        NotificationKind.REST_FINISHED ->
                            next.finishPost != post.request && next.deferredFinishNotification != post.request
                    }
                )
        }
    }

    private suspend fun persist(next: AppState, outbox: List<PendingEffect>, at: TimePoint): Boolean {
        // With expectedRevision 4 this gives revision 5; with null it gives 0.
        val revision = (expectedRevision ?: -1L) + 1L
        val candidate = StoredSnapshot(
            durable = DurableSnapshot.from(next, revision),
            live = LiveSnapshot(revision, next, outbox),
        )
        val result = try {
            store.commit(expectedRevision, candidate)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            StoreCommit.Failed("commit_exception")
        }
        if (result == StoreCommit.Committed) {
            expectedRevision = revision
            snapshot = candidate
            return true
        }
        // Any result other than Committed, including an exception, lands here; expectedRevision
        // and the outbox keep their last committed values.
        storageFailed = true
        val crash = state.copy(
            phase = Phase.Unavailable(UnavailableReason.STORAGE_FAILURE),
            lastTime = at,
        )
        // Only the in-memory live state becomes Unavailable(STORAGE_FAILURE); none of this is
        // committed.
        snapshot = snapshot.copy(live = snapshot.live!!.copy(state = crash))
        return false
    }
}
