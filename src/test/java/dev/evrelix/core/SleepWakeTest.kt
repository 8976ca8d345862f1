/*
 * Checks desktop sleep: falling asleep clears the expected deadlines and stops the clock from
 * acting, and waking catches up on whatever fell due during sleep. It also checks that a finish
 * notification held back while asleep is posted on wake.
 */
package dev.evrelix.core

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class SleepWakeTest {
    @Test
    fun `timers wait while asleep and catch up on wake`() = runBlocking {
        val executor = RecordingExecutor()
        val session = openSession(MemoryStore(), executor)
        session.accept(desktopInput(1_000, control("enable", 1_000, EventPayload.Enable)))
        session.accept(desktopInput(60_000, control("sleep", 60_000, EventPayload.DesktopSleepStarted)))
        // Sleep leaves no deadlines expected.
        assertTrue(session.state.expectedDeadlines.isEmpty())
        executor.effects.clear()

        // While asleep, a 10-minute span neither ends the work nor schedules anything.
        session.accept(desktopInput(10 * MINUTE))
        assertIs<Phase.Working>(session.state.phase)
        assertTrue(executor.of<EngineEffect.ScheduleDeadline>().isEmpty())

        // On wake the reducer catches up: 3 quiet minutes after enabling at 1_000 finished a rest
        // at 181_000. There is no bonus, and the finish post carries 181_000.
        session.accept(desktopInput(10 * MINUTE, control("wake", 10 * MINUTE, EventPayload.DesktopWoke)))
        assertEquals(Phase.RestDone(at(1_000), at(181_000), bonus = false), session.state.phase)
        val post = executor.of<EngineEffect.PostNotification>().single().request
        assertEquals(NotificationKind.REST_FINISHED to at(181_000), post.kind to post.logicalFinishedAt)
    }

    @Test
    fun `a finish notification held back during sleep is posted on wake`() {
        // A finish request that was held while asleep.
        val held = PostRequest("finish:1:0:181000", "eye-break:finish:1:0:181000", PostToken(0, 3), NotificationKind.REST_FINISHED)
        val asleep = BreakEngine.reduce(workingDesktop(), desktopInput(2_000, control("sleep", 2_000, EventPayload.DesktopSleepStarted)))
            .state.copy(deferredFinishNotification = held)
        // Waking posts the held request as the first effect, tracks it in `finishPost` and clears
        // the deferred slot.
        val woke = BreakEngine.reduce(asleep, desktopInput(3_000, control("wake", 3_000, EventPayload.DesktopWoke)))
        assertEquals(EngineEffect.PostNotification(held), woke.effects.first())
        assertEquals(held, woke.state.finishPost)
        assertEquals(null, woke.state.deferredFinishNotification)
    }
}
