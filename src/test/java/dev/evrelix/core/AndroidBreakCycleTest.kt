/*
 * Drives Android sessions through presence reports: working and resting reports, a ringing call
 * that holds presence back, an ambiguous return, and a reminder window that closes with nobody
 * present.
 */
package dev.evrelix.core

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AndroidBreakCycleTest {
    /**
     * Throws `ClassCastException` if the phase is not `Working`, so each call also checks that
     * work is still going on.
     */
    private fun lastInput(session: EngineSession) = (session.state.phase as Phase.Working).lastInputAt.monotonicMs

    @Test
    fun `presence, a call's grace and an ambiguous return`() = runBlocking {
        val session = openSession(MemoryStore(), RecordingExecutor(), PlatformKind.ANDROID)
        session.accept(androidInput(1_000, control("enable", 1_000, EventPayload.Enable)))
        // Both `WORKING` and `RESTING` reports set `lastInputAt` to the report's own time, 60_000
        // and then 90_000.
        session.accept(androidInput(60_000, android("a1", 60_000, AndroidActivity.WORKING)))
        assertEquals(60_000, lastInput(session))
        assertTrue(session.state.mobile.present)
        session.accept(androidInput(90_000, android("a2", 90_000, AndroidActivity.RESTING)))
        assertEquals(90_000, lastInput(session))

        // Presence that starts during an incoming call is held back for callGraceMs.
        session.accept(androidInput(100_000, android("a3", 100_000, AndroidActivity.INTENTIONAL_RETURN, CallState.RINGING)))
        // 29 s after the ringing report, the held presence has still not counted as input.
        session.accept(androidInput(129_000))
        assertEquals(90_000, lastInput(session))
        assertTrue(session.state.mobile.incomingCall)
        // By 135_000, `lastInputAt` is 130_000, which is the ringing start plus 30 s rather than
        // the processing time.
        session.accept(androidInput(135_000))
        assertEquals(130_000, lastInput(session))
        session.accept(androidInput(140_000, android("a4", 140_000, AndroidActivity.WORKING, CallState.IDLE_VERIFIED)))
        assertEquals(false, session.state.mobile.incomingCall)

        // An `AMBIGUOUS` return makes the engine unavailable instead of choosing between work and
        // rest.
        session.accept(androidInput(150_000, android("a5", 150_000, AndroidActivity.AMBIGUOUS)))
        assertEquals(Phase.Unavailable(UnavailableReason.AMBIGUOUS_RETURN), session.state.phase)
    }

    @Test
    fun `a window that closes with no presence seen settles UNKNOWN`() = runBlocking {
        val session = openSession(MemoryStore(), RecordingExecutor(), PlatformKind.ANDROID)
        // A 5-minute work period with a 1-minute window keeps the timeline short: the reminder
        // opens at 1_000 + 300_000 = 301_000.
        val short = TimingSettings(workMinutes = 5, windowMinutes = 1, restMinutes = 3)
        session.accept(
            androidInput(1_000, control("save", 1_000, EventPayload.SaveSettings(short)), control("enable", 1_000, EventPayload.Enable)),
        )
        session.accept(androidInput(60_000, android("a1", 60_000, AndroidActivity.WORKING)))
        // The resting report at 290_000 comes only 11 s before the period ends, too late to count
        // as a 3-minute rest.
        session.accept(androidInput(290_000, android("a2", 290_000, AndroidActivity.RESTING)))
        session.accept(androidInput(301_000))
        assertEquals(1L, (session.state.phase as Phase.Reminder).attemptId)

        // At 361_000 the 60 s window that opened at 301_000 has closed with no presence, so
        // attempt 1 settles `UNKNOWN`.
        session.accept(androidInput(361_000))
        assertEquals(Outcome.UNKNOWN, session.state.lastResult?.outcome)
        // A new work period starts at the window's end, with both timestamps at 361_000.
        assertEquals(Phase.Working(at(361_000), at(361_000)), session.state.phase)
    }
}
