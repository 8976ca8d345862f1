/*
 * Checks the user's control events on desktop: pause and its resume deadline, disable and explicit
 * exit, and saved settings that wait for the next work period. Some tests go through a session and
 * its recording executor. Others call `BreakEngine.reduce` directly on prepared states.
 */
package dev.evrelix.core

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ControlEventsTest {
    @Test
    fun `pause resumes work at its deadline`() = runBlocking {
        val executor = RecordingExecutor()
        val session = openSession(MemoryStore(), executor)
        session.accept(desktopInput(1_000, control("enable", 1_000, EventPayload.Enable)))
        session.accept(desktopInput(60_000, control("pause", 60_000, EventPayload.Pause)))
        // A pause lasts 30 minutes here, so resuming is due at 1_860_000.
        val resumeAt = at(60_000 + 30 * MINUTE)
        assertEquals(Phase.Paused(resumeAt), session.state.phase)
        assertEquals(EngineEffect.SetObservationEnabled(false), executor.of<EngineEffect.SetObservationEnabled>().last())
        val deadline = executor.of<EngineEffect.ScheduleDeadline>().last()
        assertEquals(DeadlineKind.PAUSE to resumeAt, deadline.token.kind to deadline.at)

        // The deadline fires 500 ms late, yet work restarts at `resumeAt` and not at the firing
        // time.
        val resumedAt = resumeAt.monotonicMs + 500
        session.accept(desktopInput(resumedAt, control("fired", resumedAt, EventPayload.DeadlineReached(deadline.token))))
        assertEquals(Phase.Working(resumeAt, resumeAt), session.state.phase)
        assertEquals(EngineEffect.SetObservationEnabled(true), executor.of<EngineEffect.SetObservationEnabled>().last())
    }

    @Test
    fun `stopping cancels a reminder, breaks a streak and clears the intent`() {
        val streak = Progress(total = 3, streak = 3, badges = setOf(BadgeId(BadgeLine.TOTAL, 1)))
        val working = workingDesktop().copy(progress = streak)
        // `Disable` clears the intent and zeroes the streak but keeps the total and the badges.
        val disabled = BreakEngine.reduce(working, desktopInput(2_000, control("off", 2_000, EventPayload.Disable))).state
        assertEquals(Phase.Off, disabled.phase)
        assertFalse(disabled.enabledIntent)
        assertEquals(streak.copy(streak = 0), disabled.progress)

        val reminder = reminderDesktop()
        // `ExplicitExit` during an open reminder settles the attempt `CANCELLED` and removes its
        // notification.
        val exited = BreakEngine.reduce(reminder, desktopInput(31 * MINUTE, control("exit", 31 * MINUTE, EventPayload.ExplicitExit)))
        assertEquals(Phase.Off, exited.state.phase)
        assertFalse(exited.state.enabledIntent)
        assertEquals(Outcome.CANCELLED, exited.state.lastResult?.outcome)
        assertTrue(exited.effects.any { it is EngineEffect.CancelNotification })
    }

    @Test
    fun `saved settings take effect from the next work period`() {
        val next = TimingSettings(workMinutes = 20, windowMinutes = 2, restMinutes = 1)
        // Saving changes only `savedSettings`. The running period keeps the defaults in
        // `activeSettings`.
        val saved = BreakEngine.reduce(workingDesktop(), desktopInput(60_000, control("save", 60_000, EventPayload.SaveSettings(next)))).state
        assertEquals(next, saved.savedSettings)
        assertEquals(TimingSettings(), saved.activeSettings)

        // The default 3-minute quiet ends this period in a rest; input then starts the next one.
        val rested = BreakEngine.reduce(saved, desktopInput(4 * MINUTE)).state
        // The press at 5 min starts a new period, and that is when the saved settings become
        // active.
        val nextPeriod = BreakEngine.reduce(rested, desktopInput(5 * MINUTE, press("p", 5 * MINUTE))).state
        assertEquals(next, nextPeriod.activeSettings)
        // A 121-minute work length is rejected in the constructor with `IllegalArgumentException`.
        assertFailsWith<IllegalArgumentException> { TimingSettings(workMinutes = 121) }
    }
}
