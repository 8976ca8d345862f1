package dev.evrelix.core

import kotlinx.serialization.Serializable

/** The kinds of deadline the engine schedules. */
@Serializable
enum class DeadlineKind {
    /**
     * Entry order matters if the serialized form uses ordinals; append new kinds last.
     */
    WORK,
    QUALIFICATION,
    PREPARATION,
    WINDOW,
    REST,
    PAUSE,
    INPUT_THRESHOLD,
    CALL_GRACE
}
