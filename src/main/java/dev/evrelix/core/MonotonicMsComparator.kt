/*
 * Orders events by monotonic millisecond timestamp, ascending; equal timestamps compare as ties.
 */
package dev.evrelix.core

internal class MonotonicMsComparator : Comparator<EngineEvent> {
    override fun compare(a: EngineEvent, b: EngineEvent): Int =
        a.at.monotonicMs.compareTo(b.at.monotonicMs)
}
