/*
 * Converts snapshot objects to and from JSON and returns a DecodeResult from every decode instead
 * of throwing. Each decode first rejects text over the size cap. It then reads schemaVersion from
 * a parsed tree to pick a path: version 1 decodes directly, durable version 0 migrates a legacy
 * shape, and other versions report Unsupported. decodeRecoverable falls back to salvageDurable
 * only when the strict full decode is Corrupt, keeping the durable part and dropping live state.
 */
package dev.evrelix.core

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object StateCodec {
    fun encode(
        snapshot: StoredSnapshot,
    ): String = json.encodeToString(StoredSnapshot.serializer(), snapshot)

    fun encodeDurable(
        snapshot: DurableSnapshot,
    ): String = json.encodeToString(DurableSnapshot.serializer(), snapshot)

    fun encodeLive(
        snapshot: LiveSnapshot,
    ): String = json.encodeToString(LiveSnapshot.serializer(), snapshot)

    /**
     * The version is checked before the lambda runs, so the lambda only decodes text already known
     * to carry schemaVersion 1.
     */
    fun decode(text: String): DecodeResult<StoredSnapshot> = checked(text) {
        json.decodeFromString(StoredSnapshot.serializer(), text)
    }

    /**
     * Unsupported passes through unchanged, so a file with schemaVersion 2 is never salvaged; only
     * Corrupt triggers the fallback.
     */
    fun decodeRecoverable(text: String): DecodeResult<StoredSnapshot> = when (val strict = decode(text)) {
        is DecodeResult.Decoded,
        is DecodeResult.Unsupported,
        -> strict

        is DecodeResult.Corrupt -> salvageDurable(text)
    }

    private fun salvageDurable(text: String): DecodeResult<StoredSnapshot> {
        return if (text.length > MAX_CHARACTERS) {
            DecodeResult.Corrupt("size_limit")
        } else try {
            // A root that is not an object, or text that is not JSON, lands in the catch blocks
            // below rather than escaping.
            val durable = json.parseToJsonElement(text).jsonObject["durable"]
                ?: return DecodeResult.Corrupt("missing_durable")
            // Re-serializing the subtree lets decodeDurable run its own version dispatch, so a v0
            // durable block inside a stored file that failed strict decoding is still migrated.
            when (val decoded = decodeDurable(durable.toString())) {
                is DecodeResult.Decoded -> DecodeResult.Decoded(
                    StoredSnapshot(durable = decoded.value, live = null),
                    migrated = true,
                )

                is DecodeResult.Unsupported -> decoded
                is DecodeResult.Corrupt -> decoded
            }
        } catch (_: SerializationException) {
            DecodeResult.Corrupt("invalid_json_or_shape")
        } catch (_: IllegalArgumentException) {
            DecodeResult.Corrupt("invalid_value")
        } catch (_: IllegalStateException) {
            DecodeResult.Corrupt("invalid_value")
        }
    }

    // Durable files can migrate v0 in place.
    fun decodeDurable(text: String): DecodeResult<DurableSnapshot> {
        if (text.length > MAX_CHARACTERS) return DecodeResult.Corrupt("size_limit")
        return try {
            // version throws IllegalArgumentException when schemaVersion is absent or not an Int,
            // which is reported as invalid_value.
            when (val version = version(text)) {
                0 -> {
                    // Legacy flat fields are regrouped into TimingSettings and Progress; the
                    // migrated flag tells callers the stored text is in the old shape.
                    val legacy = json.decodeFromString(LegacyDurableV0.serializer(), text)
                    DecodeResult.Decoded(
                        DurableSnapshot(
                            revision = legacy.revision,
                            settings = TimingSettings(
                                workMinutes = legacy.workMinutes,
                                windowMinutes = legacy.windowMinutes,
                                restMinutes = legacy.restMinutes,
                            ),
                            progress = Progress(legacy.total, legacy.streak, legacy.badges),
                            enabledIntent = legacy.enabled,
                        ),
                        migrated = true,
                    )
                }

                1 -> DecodeResult.Decoded(
                    json.decodeFromString(DurableSnapshot.serializer(), text),
                    migrated = false,
                )

                else -> DecodeResult.Unsupported(version)
            }
        } catch (_: SerializationException) {
            DecodeResult.Corrupt("invalid_json_or_shape")
        } catch (_: IllegalArgumentException) {
            DecodeResult.Corrupt("invalid_value")
        }
    }

    fun decodeLive(text: String): DecodeResult<LiveSnapshot> {
        if (text.length > MAX_CHARACTERS) return DecodeResult.Corrupt("size_limit")
        return try {
            DecodeResult.Decoded(
                json.decodeFromString(LiveSnapshot.serializer(), text),
                migrated = false,
            )
        } catch (_: SerializationException) {
            DecodeResult.Corrupt("invalid_json_or_shape")
        } catch (_: IllegalArgumentException) {
            DecodeResult.Corrupt("invalid_value")
        }
    }

    /**
     * Parses the whole text once just to read the version; the caller then parses again with the
     * typed serializer.
     */
    private fun version(text: String): Int =
        json.parseToJsonElement(text).jsonObject["schemaVersion"]?.jsonPrimitive?.intOrNull
            ?: throw IllegalArgumentException("missing_version")

    private fun <T> checked(
        text: String,
        decode: () -> T,
    ): DecodeResult<T> {
        // Reject oversized input before parsing it.
        if (text.length > MAX_CHARACTERS) return DecodeResult.Corrupt("size_limit")
        return try {
            when (val version = version(text)) {
                1 -> DecodeResult.Decoded(decode(), migrated = false)
                else -> DecodeResult.Unsupported(version)
            }
        } catch (_: SerializationException) {
            DecodeResult.Corrupt("invalid_json_or_shape")
        } catch (_: IllegalArgumentException) {
            DecodeResult.Corrupt("invalid_value")
        }
    }

    private val json = Json {
        encodeDefaults = true
        // Unknown keys fail decoding, so a stored file with one extra field becomes Corrupt and
        // reaches the salvage path in decodeRecoverable.
        ignoreUnknownKeys = false
        isLenient = false
    }
    /**
     * The limit counts characters, not bytes: 4 × 1024 × 1024 = 4,194,304.
     */
    private const val MAX_CHARACTERS = 4 * 1024 * 1024
}
