/*
 * Feeds a working desktop state evidence or events that make observation untrustworthy, and checks
 * which unavailable reason results and that `Recover` returns to work. It also checks that
 * evidence or events from an older registration generation, and a repeated event id, leave the
 * state as it was.
 */
package dev.evrelix.core

import kotlin.test.Test
import kotlin.test.assertEquals

class ObservationHealthTest {
    private val working = workingDesktop()

    /**
     * Gives null when the phase is not `Unavailable`, so a null result means the input was
     * ignored.
     */
    private fun reasonAfter(input: ReducerInput) = (BreakEngine.reduce(working, input).state.phase as? Phase.Unavailable)?.reason

    @Test
    fun `broken observation makes the engine unavailable and Recover returns to work`() {
        // `LOST` health and a jump to registration generation 2 both count as lost observation.
        val lost = evidence(2_000, listOf(SourceKind.INPUT), health = SourceHealth.LOST)
        assertEquals(UnavailableReason.OBSERVATION_LOST, reasonAfter(ReducerInput(at(2_000), evidence = lost)))
        val reRegistered = evidence(2_000, DESKTOP_SOURCES, generation = 2)
        assertEquals(UnavailableReason.OBSERVATION_LOST, reasonAfter(ReducerInput(at(2_000), evidence = reRegistered)))
        // Evidence at 2_002 is refused for processing at 2_000. So is a press at 3_000, which lies
        // in the future.
        val ahead = listOf(SourceEvidence(SourceKind.INPUT, 1, at(2_002)))
        assertEquals(UnavailableReason.EVIDENCE_VIOLATION, reasonAfter(ReducerInput(at(2_000), evidence = ahead)))
        assertEquals(UnavailableReason.EVIDENCE_VIOLATION, reasonAfter(desktopInput(2_000, press("future", 3_000))))
        // A different epoch cannot be compared with the stored time, so it counts as a clock
        // discontinuity.
        assertEquals(UnavailableReason.CLOCK_DISCONTINUITY, reasonAfter(ReducerInput(at(2_000, epoch = "boot-2"))))
        val incomplete = EventPayload.DesktopActivity(DesktopActivitySummary(complete = false))
        val partial = EngineEvent("partial", at(2_000), incomplete, SourceKind.INPUT, 1)
        assertEquals(UnavailableReason.INCOMPLETE_INPUT, reasonAfter(desktopInput(2_000, partial)))

        val lostState = BreakEngine.reduce(working, ReducerInput(at(2_000), evidence = reRegistered)).state
        // `Recover` with complete generation-2 evidence restarts work at 5_000. Its first effect
        // turns observation back on.
        val recovered = BreakEngine.reduce(
            lostState, ReducerInput(at(5_000), listOf(control("recover", 5_000, EventPayload.Recover)), evidence(5_000, DESKTOP_SOURCES, 2)),
        )
        assertEquals(Phase.Working(at(5_000), at(5_000)), recovered.state.phase)
        assertEquals(EngineEffect.SetObservationEnabled(true), recovered.effects.first())
    }

    @Test
    fun `stale registrations and duplicate event ids are ignored`() {
        // Generation 0 is older than the current one, so its `LOST` report changes nothing.
        val stale = evidence(2_000, listOf(SourceKind.INPUT), generation = 0, health = SourceHealth.LOST)
        assertEquals(null, reasonAfter(ReducerInput(at(2_000), evidence = stale)))
        val staleEvent = press("old-registration", 2_000).copy(registrationGeneration = 0)
        val ignored = BreakEngine.reduce(working, desktopInput(2_000, staleEvent)).state
        assertEquals(at(1_000), (ignored.phase as Phase.Working).lastInputAt)
        // The id "enable" counts as already seen, so its `Disable` payload is dropped and work
        // continues.
        val repeated = BreakEngine.reduce(working, desktopInput(2_000, control("enable", 2_000, EventPayload.Disable)))
        assertEquals(Phase.Working(at(1_000), at(1_000)), repeated.state.phase)
    }
}
