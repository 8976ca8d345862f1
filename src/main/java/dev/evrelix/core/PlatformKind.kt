package dev.evrelix.core

import kotlinx.serialization.Serializable

/** The shell the engine runs for; it decides which sources are required. */
@Serializable
enum class PlatformKind {
    /**
     * Serialized by constant name, so renaming an entry changes the encoded form.
     */
    DESKTOP,
    ANDROID,
}
