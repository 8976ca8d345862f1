package dev.evrelix.core

/** Result of decoding a versioned payload. */
sealed interface DecodeResult<out T> {
    /**
     * Successfully decoded (and optionally migrated) payload.
     *
     * @property value Decoded/migrated payload.
     * @property migrated True if the payload required migration to current schema.
     */
    data class Decoded<T>(val value: T, val migrated: Boolean = false) : DecodeResult<T>

    /** The payload uses a schema version this build does not support. */
    data class Unsupported(val schemaVersion: Int) : DecodeResult<Nothing>

    /** The payload could not be decoded. */
    data class Corrupt(val reason: String) : DecodeResult<Nothing>
}
