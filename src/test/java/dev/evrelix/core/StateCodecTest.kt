/*
 * Checks `StateCodec` on a real snapshot taken with a reminder post in flight. Text must
 * round-trip, and the codec must refuse another schema version, malformed JSON, unknown keys,
 * oversized text, out-of-range values and halves that disagree. `edit` changes one key in one
 * section of the encoded text to build each bad input. The last test covers salvaging the durable
 * half and migrating version 0.
 */
package dev.evrelix.core

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class StateCodecTest {
    /** A snapshot a session stored while its reminder post was in flight. */
    private val snapshot: StoredSnapshot = runBlocking {
        val store = MemoryStore()
        val session = openSession(store, RecordingExecutor())
        session.accept(desktopInput(1_000, control("enable", 1_000, EventPayload.Enable)))
        session.accept(desktopInput(30 * MINUTE, typing("typing", (2L..30L step 2).map { it * MINUTE })))
        session.accept(desktopInput(1_000 + 30 * MINUTE))
        // The store holds the snapshot committed last, when the reminder post opened.
        store.stored!!
    }
    private val text = StateCodec.encode(snapshot)

    private fun edit(section: String, key: String, value: JsonElement): String {
        val root = Json.parseToJsonElement(text).jsonObject
        // Adding a pair to a map replaces the key's old value, so only that one field changes.
        return JsonObject(root + (section to JsonObject(root.getValue(section).jsonObject + (key to value)))).toString()
    }

    @Test
    fun `snapshots round-trip and bad text is refused`() {
        assertEquals(DecodeResult.Decoded(snapshot), StateCodec.decode(text))
        assertEquals(DecodeResult.Decoded(snapshot.durable), StateCodec.decodeDurable(StateCodec.encodeDurable(snapshot.durable)))
        assertEquals(DecodeResult.Decoded(snapshot.live!!), StateCodec.decodeLive(StateCodec.encodeLive(snapshot.live!!)))

        // The replacement assumes compact output. A newer schema version gives `Unsupported` with
        // that number.
        assertEquals(DecodeResult.Unsupported(2), StateCodec.decode(text.replaceFirst("\"schemaVersion\":1", "\"schemaVersion\":2")))
        assertEquals(DecodeResult.Corrupt("invalid_json_or_shape"), StateCodec.decode(text.dropLast(1)))
        // An extra top-level key is refused like truncated text.
        assertEquals(DecodeResult.Corrupt("invalid_json_or_shape"), StateCodec.decode(text.dropLast(1) + ",\"extra\":1}"))
        // Text padded by 4 MiB of spaces is refused by size.
        assertEquals(DecodeResult.Corrupt("size_limit"), StateCodec.decode(text + " ".repeat(4 * 1024 * 1024)))
        assertIs<DecodeResult.Corrupt>(StateCodec.decode(edit("durable", "exerciseIndex", JsonPrimitive(4))))
    }

    @Test
    fun `the two halves of a stored snapshot must agree`() {
        // Changing the revision, the intent or the last settled attempt in only the durable half
        // makes the snapshot corrupt.
        assertIs<DecodeResult.Corrupt>(StateCodec.decode(edit("durable", "revision", JsonPrimitive(snapshot.revision + 1))))
        assertIs<DecodeResult.Corrupt>(StateCodec.decode(edit("durable", "enabledIntent", JsonPrimitive(false))))
        assertIs<DecodeResult.Corrupt>(StateCodec.decode(edit("durable", "lastSettledAttemptId", JsonPrimitive(snapshot.durable.nextAttemptId))))
    }

    @Test
    fun `recoverable decoding salvages the durable part and version 0 migrates`() {
        val badLive = edit("live", "outbox", JsonPrimitive("lost"))
        // A broken live half is dropped. The durable half alone is returned and marked as
        // migrated.
        assertEquals(DecodeResult.Decoded(StoredSnapshot(durable = snapshot.durable), migrated = true), StateCodec.decodeRecoverable(badLive))

        // The flat version-0 layout maps `workMinutes` into settings, the progress fields into
        // `Progress` and `enabled` into `enabledIntent`.
        val v0 = """{"schemaVersion":0,"revision":4,"workMinutes":20,"total":6,"streak":2,"badges":[{"line":"TOTAL","threshold":5}],"enabled":false}"""
        val migrated = DurableSnapshot(
            revision = 4,
            settings = TimingSettings(workMinutes = 20),
            progress = Progress(6, 2, setOf(BadgeId(BadgeLine.TOTAL, 5))),
            enabledIntent = false,
        )
        assertEquals(DecodeResult.Decoded(migrated, migrated = true), StateCodec.decodeDurable(v0))
    }
}
