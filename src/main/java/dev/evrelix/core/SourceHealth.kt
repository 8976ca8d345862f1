/*
 * The serializable health states a source can have, with HEALTHY as the default in SourceEvidence.
 */
package dev.evrelix.core

import kotlinx.serialization.Serializable

@Serializable
public enum class SourceHealth {
    HEALTHY,
    LOST,
    AMBIGUOUS,
}
