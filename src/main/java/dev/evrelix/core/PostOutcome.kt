package dev.evrelix.core

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Outcome of posting a break, with exactly three cases: posted, confirmed
 * not posted, or uncertain.
 *
 * `Posted.causalOrder` is optional in code but must always be present in
 * serialized form, even when it is `null`.
 */
@Serializable
public sealed interface PostOutcome {
    @Serializable
    @SerialName("posted")
    public data class Posted(
        public val at: TimePoint,
        @Required
        public val causalOrder: Long? = null,
    ) : PostOutcome

    @Serializable
    @SerialName("not_posted")
    public data object NotPostedConfirmed : PostOutcome

    /**
     * Distinct from NotPostedConfirmed: the break may or may not have been posted.
     */
    @Serializable
    @SerialName("uncertain")
    public data object Uncertain : PostOutcome
}
