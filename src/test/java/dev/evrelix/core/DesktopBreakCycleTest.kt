/*
 * Follows one desktop cycle through a session: the session opens in `INITIALIZING`, enabling
 * starts work, steady presses carry work to 30 minutes, and the reminder post opens. Three quiet
 * minutes are then credited as a rest, and a later press starts the next period. Alongside the
 * phases, it checks the effects the recording executor received and that the store holds the
 * session's snapshot.
 */
package dev.evrelix.core

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class DesktopBreakCycleTest {
    @Test
    fun `work period opens a reminder and a quiet rest is credited`() = runBlocking {
        val store = MemoryStore()
        val executor = RecordingExecutor()
        val session = openSession(store, executor)
        // A fresh session waits in `INITIALIZING` until it is enabled.
        assertEquals(Phase.Unavailable(UnavailableReason.INITIALIZING), session.state.phase)

        session.accept(desktopInput(1_000, control("enable", 1_000, EventPayload.Enable)))
        assertIs<Phase.Working>(session.state.phase)
        assertEquals(listOf(EngineEffect.SetObservationEnabled(true)), executor.of<EngineEffect.SetObservationEnabled>())
        // Enabling schedules both a `WORK` deadline and a `REST` deadline.
        assertEquals(setOf(DeadlineKind.REST, DeadlineKind.WORK), executor.of<EngineEffect.ScheduleDeadline>().map { it.token.kind }.toSet())

        // Input every two minutes keeps the work period from turning into a rest.
        for (minute in 2L..30L step 2) session.accept(desktopInput(minute * MINUTE, press("press-$minute", minute * MINUTE)))
        assertEquals(at(30 * MINUTE), (session.state.phase as Phase.Working).lastInputAt)

        // Work started at 1_000, so the 30-minute period ends at 1_801_000 and attempt 1 opens.
        session.accept(desktopInput(1_000 + 30 * MINUTE))
        val reminder = assertIs<Phase.Reminder>(session.state.phase)
        val post = executor.of<EngineEffect.PostNotification>().single().request
        // Each id is built from attempt 1: effect `reminder:1`, notification
        // `eye-break:reminder:1` and exercise `E-1`.
        assertEquals(listOf("reminder:1", "eye-break:reminder:1", "E-1"), listOf(post.effectId, post.notificationId, post.exerciseId))
        assertEquals(post.notificationId, reminder.notificationId)

        // The last press was at 30 min, so 3 quiet minutes finish the rest at 33 min, with the
        // bonus and the first `TOTAL` badge.
        session.accept(desktopInput(33 * MINUTE))
        val done = assertIs<Phase.RestDone>(session.state.phase)
        assertEquals(at(33 * MINUTE), done.finishedAt)
        val result = session.state.lastResult!!
        assertEquals(Outcome.SUCCESS to true, result.outcome to result.bonus)
        assertEquals(Progress(1, 1, setOf(BadgeId(BadgeLine.TOTAL, 1))), session.state.progress)
        // The reminder post is cancelled by its notification and effect ids before the finish post
        // is sent.
        assertEquals(EngineEffect.CancelNotification(post.notificationId, post.effectId), executor.of<EngineEffect.CancelNotification>().single())
        assertEquals(NotificationKind.REST_FINISHED, executor.of<EngineEffect.PostNotification>().last().request.kind)
        assertEquals(session.storedSnapshot, store.stored)

        // Input after a finished rest opens a new work period that starts at the press.
        session.accept(desktopInput(34 * MINUTE, press("back", 34 * MINUTE)))
        assertEquals(Phase.Working(at(34 * MINUTE), at(34 * MINUTE)), session.state.phase)
    }
}
