/*
 * Checks the outbox: each effect must be in the store as `IN_FLIGHT` before the executor sees it,
 * and notification posts wait for their resolution. The executor callback reads the store at the
 * moment each effect runs. `dispatchPending` and `PostResolved` events then move
 * `deliveryUnavailable` and the outbox back and forth.
 */
package dev.evrelix.core

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DeliveryOutboxTest {
    @Test
    fun `effects are persisted before they run and posts wait for their resolution`() = runBlocking {
        val store = MemoryStore()
        val unpersisted = mutableListOf<EngineEffect>()
        // Runs inside the executor, so it sees the store as committed just before that effect is
        // dispatched.
        val executor = RecordingExecutor { effect ->
            val outbox = store.stored!!.live!!.outbox
            if (outbox.none { it.effect == effect && it.dispatchState == DispatchState.IN_FLIGHT }) unpersisted += effect
        }
        val session = openSession(store, executor)
        session.accept(desktopInput(1_000, control("enable", 1_000, EventPayload.Enable)))
        session.accept(desktopInput(30 * MINUTE, typing("typing", (2L..30L step 2).map { it * MINUTE })))
        session.accept(desktopInput(1_000 + 30 * MINUTE))
        val reminder = executor.of<EngineEffect.PostNotification>().single().request
        // The reminder post is the only outbox entry, and it stays `IN_FLIGHT` until it is
        // resolved.
        assertEquals(listOf(DispatchState.IN_FLIGHT), store.stored!!.live!!.outbox.map { it.dispatchState })

        // A post that may already show can't be sent again: dispatchPending drops it.
        session.dispatchPending(at(1_000 + 30 * MINUTE))
        // Dropping the post marks delivery as unavailable and empties the outbox. A `Posted`
        // resolution at 31 min clears the flag again.
        assertTrue(session.state.deliveryUnavailable)
        assertTrue(store.stored!!.live!!.outbox.isEmpty())
        val posted = EventPayload.PostResolved(reminder, PostOutcome.Posted(at(31 * MINUTE)))
        session.accept(desktopInput(31 * MINUTE, control("resolved-1", 31 * MINUTE, posted)))
        assertFalse(session.state.deliveryUnavailable)

        // The quiet rest ends at 33 min and asks for a finish notification, which is tracked in
        // `finishPost`.
        session.accept(desktopInput(33 * MINUTE))
        val finish = executor.of<EngineEffect.PostNotification>().last().request
        assertEquals(finish, session.state.finishPost)
        val uncertain = EventPayload.PostResolved(finish, PostOutcome.Uncertain)
        // An `Uncertain` result marks delivery unavailable again and forgets the finish post
        // instead of retrying it.
        session.accept(desktopInput(33 * MINUTE, control("resolved-2", 33 * MINUTE, uncertain)))
        assertTrue(session.state.deliveryUnavailable)
        assertEquals(null, session.state.finishPost)
        assertTrue(store.stored!!.live!!.outbox.none { it.effect is EngineEffect.PostNotification })
        // Stays empty only if every effect the executor received had already been committed as
        // `IN_FLIGHT`.
        assertEquals(emptyList(), unpersisted)
    }
}
