/*
 * Breaks ties left by the wrapped comparator by comparing eventId values in natural order.
 */
package dev.evrelix.core

internal class EventIdComparator(
    private val primary: Comparator<EngineEvent>
) : Comparator<EngineEvent> {
    override fun compare(a: EngineEvent, b: EngineEvent): Int =
        primary.compare(a, b).let {
            if (it != 0) it else a.eventId.compareTo(b.eventId)
        }
}
