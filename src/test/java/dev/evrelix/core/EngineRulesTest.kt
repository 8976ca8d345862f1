/*
 * Checks the reducer's core rules on prepared states: how events are ordered, how time is held
 * back by lagging evidence, when a rest without a reminder earns the bonus, how badges and streaks
 * move, and when an attempt settles `MISSED`.
 */
package dev.evrelix.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class EngineRulesTest {
    @Test
    fun `events run by time, then causal order with none last, then priority, then id`() {
        val deadline = EventPayload.DeadlineReached(EffectToken(1, 1, DeadlineKind.WORK))
        val events = listOf(
            EngineEvent("uncaused", at(2_000), EventPayload.Enable),
            EngineEvent("deadline", at(2_000), deadline, causalOrder = 5),
            EngineEvent("b", at(2_000), InputPulse, causalOrder = 5),
            EngineEvent("a", at(2_000), InputPulse, causalOrder = 5),
            EngineEvent("later-cause", at(2_000), EventPayload.Enable, causalOrder = 6),
            EngineEvent("earliest", at(1_500), EventPayload.Enable),
        )
        val run = Run(workingDesktop(), desktopInput(2_000))
        // Each comparator wraps the one before it. The test name gives the keys in order: time,
        // causal order with uncaused events last, priority and then id. That is why the event at
        // 1_500 comes first and "uncaused" comes last.
        val order = events.sortedWith(EventIdComparator(PriorityComparator(CausalOrderComparator(MonotonicMsComparator()), run)))
        assertEquals(listOf("earliest", "a", "b", "deadline", "later-cause", "uncaused"), order.map { it.eventId })
    }

    @Test
    fun `time stops at the least complete required source`() {
        val evidence = listOf(SourceEvidence(SourceKind.INPUT, 1, at(10 * MINUTE + 1)), SourceEvidence(SourceKind.LIFECYCLE, 1, at(2 * MINUTE + 1)))
        // `INPUT` is complete to 10 min + 1 but `LIFECYCLE` only to 2 min + 1, so processing stops
        // at 2 min.
        val state = BreakEngine.reduce(workingDesktop(), ReducerInput(at(10 * MINUTE), listOf(press("p", 5 * MINUTE)), evidence)).state
        assertEquals(at(2 * MINUTE), state.lastTime)
        assertEquals(Phase.Working(at(1_000), at(1_000)), state.phase)
        // The 5-minute press lies beyond that time, so it waits in `pendingEvents` under its
        // derived id, and the phase stays unchanged.
        assertEquals(listOf("p:press:0"), state.pendingEvents.map { it.eventId })
    }

    @Test
    fun `a rest without a reminder earns the bonus only after bonusThresholdMs of work`() {
        fun restAfterLastInput(lastInput: Long): AppState {
            // Presses at 2, 4, 6 and 8 minutes and then at `lastInput`, followed by 3 quiet
            // minutes, give a rest with no reminder.
            val typed = BreakEngine.reduce(workingDesktop(), desktopInput(lastInput, typing("t", listOf(2 * MINUTE, 4 * MINUTE, 6 * MINUTE, 8 * MINUTE, lastInput))))
            return BreakEngine.reduce(typed.state, desktopInput(lastInput + 3 * MINUTE)).state
        }
        // Work from 1_000 to 601_000 is 600_000 ms. The result has attempt id 0, starts at 601_000
        // and finishes at 781_000.
        val bonus = restAfterLastInput(1_000 + 10 * MINUTE)
        assertEquals(AttemptResult(0, Outcome.SUCCESS, at(601_000), at(781_000), at(781_000), setOf(BadgeId(BadgeLine.TOTAL, 1)), true), bonus.lastResult)
        assertEquals(1L, bonus.progress.total)
        // At 600_000 there is 1 s less work, so there is no bonus, and the rest adds nothing to
        // progress.
        val short = restAfterLastInput(10 * MINUTE)
        assertEquals(false, short.lastResult?.bonus)
        assertEquals(Progress(), short.progress)
    }

    @Test
    fun `progress lines, badge thresholds and broken streaks`() {
        // The fifth success adds the `TOTAL` 5 and `STREAK` 5 badges. `broken()` then zeroes the
        // streak and keeps the badges.
        val fifth = Progress(total = 4, streak = 4, badges = setOf(BadgeId(BadgeLine.TOTAL, 1))).succeeded()
        val expected = setOf(BadgeId(BadgeLine.TOTAL, 1), BadgeId(BadgeLine.TOTAL, 5), BadgeId(BadgeLine.STREAK, 5))
        assertEquals(Progress(5, 5, expected), fifth)
        assertEquals(Progress(5, 0, expected), fifth.broken())
        // The `STREAK` line does not accept threshold 1, and a `TOTAL` 5 badge is refused while
        // the total is only 4.
        assertFailsWith<IllegalArgumentException> { BadgeId(BadgeLine.STREAK, 1) }
        assertFailsWith<IllegalArgumentException> { Progress(total = 4, badges = setOf(BadgeId(BadgeLine.TOTAL, 5))) }
    }

    @Test
    fun `input after a started attempt, or through the whole window, settles MISSED`() {
        val reminder = reminderDesktop().copy(progress = Progress(2, 2, setOf(BadgeId(BadgeLine.TOTAL, 1))))
        // A press at 1_890_000, after the attempt started at 30 min, ends it `MISSED`, zeroes the
        // streak and restarts work at the press.
        val broken = BreakEngine.reduce(reminder, desktopInput(1_890_000, press("back", 1_890_000))).state
        assertEquals(Outcome.MISSED to at(30 * MINUTE), broken.lastResult?.outcome to broken.lastResult?.startedAt)
        assertEquals(0L, broken.progress.streak)
        assertEquals(Phase.Working(at(1_890_000), at(1_890_000)), broken.phase)

        // Presses each minute from 31 to 35 keep any rest from starting, so the attempt settles
        // `MISSED` when the window ends at 2_101_000.
        val busy = BreakEngine.reduce(reminder, desktopInput(36 * MINUTE, typing("busy", (31L..35L).map { it * MINUTE }))).state
        assertEquals(Outcome.MISSED to at(1_000 + 35 * MINUTE), busy.lastResult?.outcome to busy.lastResult?.logicalFinishedAt)
        assertEquals(0L, busy.progress.streak)
    }
}
