/*
 * Tests session opening and persistence against failing stores, recovery modes on a stored open
 * reminder, an unsupported rules version, and crediting a rest through a gap proof. `stored`
 * builds snapshots whose durable and live halves share revision 3 and come from the same state.
 */
package dev.evrelix.core

import kotlinx.coroutines.runBlocking
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PersistenceRecoveryTest {
    private fun stored(state: AppState) = StoredSnapshot(durable = DurableSnapshot.from(state, 3), live = LiveSnapshot(3, state))

    @Test
    fun `a blocked store refuses to open and a failed commit stops the session`() = runBlocking {
        val blocked = MemoryStore().apply { blocked = "locked" }
        // A store that reports itself blocked makes `open` return `Blocked` with that reason and
        // no session.
        assertEquals(SessionOpen.Blocked("locked"), EngineSession.open(PlatformKind.DESKTOP, at(0), blocked, RecordingExecutor()))
        val throwing = object : StateStore {
            override suspend fun load(): StoreLoad = throw IOException("disk gone")
            override suspend fun commit(expectedRevision: Long?, snapshot: StoredSnapshot): StoreCommit = StoreCommit.Committed
        }
        // An exception thrown by `load` is turned into `Blocked("load_exception")` instead of
        // escaping `open`.
        assertEquals(SessionOpen.Blocked("load_exception"), EngineSession.open(PlatformKind.DESKTOP, at(0), throwing, RecordingExecutor()))

        val store = MemoryStore()
        val executor = RecordingExecutor()
        val session = openSession(store, executor)
        session.accept(desktopInput(1_000, control("enable", 1_000, EventPayload.Enable)))
        val committed = store.stored
        store.failCommits = true
        // A failed commit leaves the earlier snapshot in the store and moves the session to
        // `STORAGE_FAILURE`.
        session.accept(desktopInput(2_000, press("p", 2_000)))
        assertEquals(Phase.Unavailable(UnavailableReason.STORAGE_FAILURE), session.state.phase)
        assertEquals(committed, store.stored)

        store.failCommits = false
        executor.effects.clear()
        // Even once commits work again, `Recover` does not leave `STORAGE_FAILURE` in this
        // session. It neither writes nor runs any effects.
        session.accept(desktopInput(3_000, control("recover", 3_000, EventPayload.Recover)))
        assertEquals(Phase.Unavailable(UnavailableReason.STORAGE_FAILURE), session.state.phase)
        assertEquals(committed, store.stored)
        assertTrue(executor.effects.isEmpty())
    }

    @Test
    fun `open recovers a stored reminder in each mode`() = runBlocking {
        // Lifecycle evidence lags behind, so the press at 31 min is still queued when the state is stored.
        val lagging = listOf(SourceEvidence(SourceKind.INPUT, 1, at(31 * MINUTE + 1)), SourceEvidence(SourceKind.LIFECYCLE, 1, at(1_830_001)))
        // Only the press at 31 min is queued. The phase is still the reminder.
        val queued = BreakEngine.reduce(reminderDesktop(), ReducerInput(at(31 * MINUTE), listOf(press("p", 31 * MINUTE)), lagging)).state
        assertEquals(1, queued.pendingEvents.size)

        val store = MemoryStore(stored(queued))
        // `SAME_CONTINUITY` keeps the phase, raises `cycleId` by one and drops the queued events.
        val resumed = openSession(store, RecordingExecutor(), ms = 32 * MINUTE, mode = RecoveryMode.SAME_CONTINUITY)
        assertEquals(queued.phase, resumed.state.phase)
        assertEquals(queued.cycleId + 1 to emptyList(), resumed.state.cycleId to resumed.state.pendingEvents)
        // Accepting input afterwards keeps the reminder open and commits the new snapshot.
        resumed.accept(desktopInput(32 * MINUTE))
        assertEquals(queued.phase, resumed.state.phase)
        assertEquals(resumed.storedSnapshot, store.stored)

        // `CRASH_OR_REBOOT` goes back to `INITIALIZING` and settles the open attempt 1 as
        // `UNKNOWN`.
        val rebooted = openSession(MemoryStore(stored(queued)), RecordingExecutor(), ms = 5_000, mode = RecoveryMode.CRASH_OR_REBOOT)
        assertEquals(Phase.Unavailable(UnavailableReason.INITIALIZING), rebooted.state.phase)
        assertEquals(Outcome.UNKNOWN to 1L, rebooted.state.lastResult?.outcome to rebooted.state.lastSettledAttemptId)
        // `DURABLE_ONLY_RESTORE` builds state from the durable half alone, so no last result is
        // carried over.
        val restored = openSession(MemoryStore(stored(queued)), RecordingExecutor(), ms = 5_000, mode = RecoveryMode.DURABLE_ONLY_RESTORE)
        assertEquals(null, restored.state.lastResult)

        // Rules version 3 is not accepted, so the session opens as `UNSUPPORTED_POLICY`.
        val otherRules = stored(queued.copy(rules = Rules(version = 3)))
        val unsupported = openSession(MemoryStore(otherRules), RecordingExecutor(), ms = 5_000)
        assertEquals(Phase.Unavailable(UnavailableReason.UNSUPPORTED_POLICY), unsupported.state.phase)
    }

    @Test
    fun `a gap rest proof credits a rest that finished while the engine was down`() = runBlocking {
        // Stored 100 s after the last input, so the attempt had started before the gap.
        val quiet = BreakEngine.reduce(reminderDesktop(), desktopInput(30 * MINUTE + 100_000)).state
        // `GapRestProof(1)` names attempt 1. The session credits the rest as running from 30 to 33
        // minutes, with the bonus.
        val session = openSession(MemoryStore(stored(quiet)), RecordingExecutor(), ms = 40 * MINUTE, gapRest = GapRestProof(1))
        assertEquals(Phase.RestDone(at(30 * MINUTE), at(33 * MINUTE), bonus = true), session.state.phase)
        assertEquals(Outcome.SUCCESS to 1L, session.state.lastResult?.outcome to session.state.lastSettledAttemptId)
        assertEquals(1L, session.state.progress.total)
    }
}
