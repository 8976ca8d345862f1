/*
 * Pairs the new app state with the effects a reduction produced.
 */
package dev.evrelix.core

public data class Reduction(
    val state: AppState,
    val effects: List<EngineEffect>,
)
