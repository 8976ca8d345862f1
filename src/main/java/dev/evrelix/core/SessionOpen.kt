/*
 * The outcome of opening a session: either the opened EngineSession or the reason it was blocked.
 */
package dev.evrelix.core

public sealed interface SessionOpen {
    data class Opened(
        val session: EngineSession,
    ) : SessionOpen

    data class Blocked(
        val reason: String,
    ) : SessionOpen
}
