/*
 * Checks the values `presentation` derives for a view at a given time: countdowns and progress
 * fractions during work and during a reminder, the flags of a credited rest, fields that stay null
 * while unavailable, and Android presence.
 */
package dev.evrelix.core

import kotlin.test.Test
import kotlin.test.assertEquals

class PresentationTest {
    @Test
    fun `work shows its countdown and the quiet time towards a rest`() {
        // At 61_000, work began at 1_000. That leaves 1_740_000 ms of work, gives 60_000 ms since
        // the last input, and leaves 120_000 ms of the 180_000 ms rest.
        val view = workingDesktop().presentation(at(61_000))
        assertEquals(listOf(1_740_000L, 60_000L, 120_000L), listOf(view.remainingMs, view.autoPauseMs, view.restRemainingMs))
        // 60_000 / 1_800_000 = 1/30 of the work period, and 60_000 / 180_000 = 1/3 of the rest.
        assertEquals(1f / 30, view.countdownProgress!!, 1e-6f)
        assertEquals(1f / 3, view.restProgress!!, 1e-6f)
        assertEquals(listOf(true, false, false), listOf(view.autoPaused, view.reminderOpen, view.restBonusEligible))
        // Another epoch can't be compared with lastTime, so lastTime stands in for it.
        assertEquals(1_800_000L, workingDesktop().presentation(at(61_000, epoch = "boot-2")).remainingMs)
    }

    @Test
    fun `a reminder shows its preparation prompt, then the window and the started attempt`() {
        val reminder = reminderDesktop()
        // Ten seconds after the reminder opened at 1_801_000, 20 s of preparation remain, giving
        // 1/3 progress, and 290_000 ms of the window remain.
        val prompt = reminder.presentation(at(1_811_000))
        assertEquals(listOf(true, true, false), listOf(prompt.reminderOpen, prompt.preparing, prompt.attemptStarted))
        assertEquals(listOf<Long?>(20_000, 290_000), listOf(prompt.preparationRemainingMs, prompt.windowRemainingMs))
        assertEquals(1f / 3, prompt.preparationProgress!!, 1e-6f)
        assertEquals("E-1", prompt.exerciseId)

        // The attempt started at 30 min, so 90 s of rest remain, and the window closes at
        // 2_101_000, which is 211_000 ms away.
        val attempt = reminder.presentation(at(1_890_000))
        assertEquals(listOf(false, true), listOf(attempt.preparing, attempt.attemptStarted))
        assertEquals(listOf<Long?>(90_000, 211_000), listOf(attempt.restRemainingMs, attempt.windowRemainingMs))
    }

    @Test
    fun `a credited rest, an unavailable engine and android presence`() {
        // Three quiet minutes after the reminder credit the rest, and the bonus shows both for the
        // rest and as the last result.
        val rested = BreakEngine.reduce(reminderDesktop(), desktopInput(33 * MINUTE)).state.presentation(at(33 * MINUTE))
        assertEquals(listOf(true, true, true), listOf(rested.restCredited, rested.restBonus, rested.lastBonus))
        assertEquals(Outcome.SUCCESS, rested.lastOutcome)
        assertEquals(Progress(1, 1, setOf(BadgeId(BadgeLine.TOTAL, 1))), rested.progress)

        // An initializing engine reports its reason and no remaining time. Delivery unavailability
        // is shown as a separate flag.
        val lost = AppState.initial(PlatformKind.DESKTOP, at(0)).copy(deliveryUnavailable = true).presentation(at(0))
        assertEquals(UnavailableReason.INITIALIZING to true, lost.unavailableReason to lost.deliveryUnavailable)
        assertEquals(null, lost.remainingMs)

        val presence = MobilePresence(presentSince = at(0), incomingCallSince = at(0))
        val android = AppState.initial(PlatformKind.ANDROID, at(0)).copy(mobile = presence).presentation(at(0))
        assertEquals(true to true, android.present to android.incomingCall)
    }
}
