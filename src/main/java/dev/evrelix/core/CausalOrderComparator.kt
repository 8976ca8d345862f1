package dev.evrelix.core

internal class CausalOrderComparator(
    private val primary: Comparator<EngineEvent>
) : Comparator<EngineEvent> {
    // Events without a causal order sort after those that have one.
    override fun compare(a: EngineEvent, b: EngineEvent): Int =
        primary.compare(a, b).let {
            // Causal order breaks ties only when monotonic times match; null becomes
            // Long.MAX_VALUE, so two nulls still tie.
            if (it != 0) it
            else (a.causalOrder ?: Long.MAX_VALUE)
                .compareTo(b.causalOrder ?: Long.MAX_VALUE)
        }
}
