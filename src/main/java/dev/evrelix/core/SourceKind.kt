/*
 * The five serializable source kinds that a SourceEvidence record can name.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
public enum class SourceKind {
    INPUT,
    ACTIVITY,
    CALLS,
    LIFECYCLE,
    NOTIFIER,
}
