package dev.evrelix.core

public object BreakEngine {

    /**
     * Each call builds a fresh Run, so no state is kept between reductions.
     */
    fun reduce(state: AppState, input: ReducerInput): Reduction = Run(state, input).execute()
}
