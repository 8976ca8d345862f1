package dev.evrelix.core

public object BreakEngine {

    /**
     * Each call builds a fresh Run, so no state is kept between reductions.
     */
    fun reduce(state: AppState, input: ReducerInput): Reduction = Run(state, input).execute()
}

/** Keeps only the last [max] elements, in iteration order. */
internal fun <T> Set<T>.takeLastSet(max: Int): Set<T> =
    if (size <= max) this else toList().takeLast(max).toSet()
