/*
 * When the wrapped comparator ties, orders by run.priority of each payload, lower values first.
 */
package dev.evrelix.core

internal class PriorityComparator(
    private val primary: Comparator<EngineEvent>,
    private val run: Run
) : Comparator<EngineEvent> {
    override fun compare(a: EngineEvent, b: EngineEvent): Int =
        primary.compare(a, b).let {
            if (it != 0) it
            else run.priority(a.payload).compareTo(run.priority(b.payload))
        }
}
