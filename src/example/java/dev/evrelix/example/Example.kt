/*
 * Runs an engine session through one desktop break cycle against an in-memory store, with a
 * printing executor standing in for the shell, and prints a view of the state after each input.
 * `MemoryStateStore` holds the only copy of the committed snapshot, and `commit` checks revisions
 * against it. After the rest, `main` round-trips the session's stored snapshot through
 * `StateCodec`. It then opens a second session on a new store seeded with the decoded value, which
 * shows that a run can resume from encoded text.
 */
package dev.evrelix.example

import dev.evrelix.core.AppState
import dev.evrelix.core.DecodeResult
import dev.evrelix.core.DesktopActivitySummary
import dev.evrelix.core.EffectExecutor
import dev.evrelix.core.EngineEffect
import dev.evrelix.core.EngineEvent
import dev.evrelix.core.EngineSession
import dev.evrelix.core.EventPayload
import dev.evrelix.core.PlatformKind
import dev.evrelix.core.RecoveryMode
import dev.evrelix.core.ReducerInput
import dev.evrelix.core.SessionOpen
import dev.evrelix.core.SourceEvidence
import dev.evrelix.core.SourceKind
import dev.evrelix.core.StateCodec
import dev.evrelix.core.StateStore
import dev.evrelix.core.StoreCommit
import dev.evrelix.core.StoreLoad
import dev.evrelix.core.StoredSnapshot
import dev.evrelix.core.TimePoint
import dev.evrelix.core.presentation
import kotlinx.coroutines.runBlocking

/** Keeps the last committed snapshot in memory and refuses a commit made against another revision. */
class MemoryStateStore(private var stored: StoredSnapshot? = null) : StateStore {
    /**
     * Gives `Missing` until something is committed, unless a snapshot was passed to the
     * constructor.
     */
    override suspend fun load(): StoreLoad = stored?.let { StoreLoad.Loaded(it) } ?: StoreLoad.Missing

    override suspend fun commit(expectedRevision: Long?, snapshot: StoredSnapshot): StoreCommit {
        // A null `expectedRevision` matches only an empty store. Otherwise it must equal the
        // stored revision: with revision 3 stored, a commit expecting 3 replaces it, and one
        // expecting 2 fails and leaves the store as it was.
        if (expectedRevision != stored?.revision) return StoreCommit.Failed("revision $expectedRevision is not stored")
        stored = snapshot
        return StoreCommit.Committed
    }
}

/** Stands in for the shell: prints each effect instead of carrying it out. */
object PrintingExecutor : EffectExecutor {
    /**
     * `println` returns Unit, so each effect is logged and nothing else happens.
     */
    override suspend fun execute(effect: EngineEffect) = println("  effect: $effect")
}

/**
 * `30 * MINUTE` is 1_800_000 ms, which is the default work length seen in the tests.
 */
private const val MINUTE = 60_000L

/**
 * Every point uses the same epoch label, and its last argument moves in step with `ms` from a
 * fixed base.
 */
private fun at(ms: Long) = TimePoint("example-boot", ms, 1_800_000_000_000L + ms)

/** Evidence that the desktop's input and lifecycle sources are healthy and complete up to [ms]. */
private fun input(ms: Long, vararg events: EngineEvent) = ReducerInput(
    processedAt = at(ms),
    events = events.toList(),
    evidence = listOf(SourceKind.INPUT, SourceKind.LIFECYCLE).map { SourceEvidence(it, 1, at(ms + 1)) },
)

/** One desktop summary holding a key press at each of [times]. */
private fun typing(times: List<Long>) = EngineEvent(
    "typing-${times.last()}", at(times.last()),
    EventPayload.DesktopActivity(DesktopActivitySummary(presses = times.map(::at))), SourceKind.INPUT, 1,
)

private fun show(step: String, state: AppState, ms: Long) {
    // The view is taken at the same moment the state was reached, so its remaining times match
    // what a shell would show right then.
    val view = state.presentation(at(ms))
    println("$step: ${state.phase::class.simpleName}, remaining ${view.remainingMs} ms, " +
        "reminder open ${view.reminderOpen}, progress total ${view.progress.total}")
}

/**
 * A blocked store ends the program through `error`, which throws `IllegalStateException`.
 */
private suspend fun open(store: StateStore, ms: Long, mode: RecoveryMode): EngineSession =
    when (val opened = EngineSession.open(PlatformKind.DESKTOP, at(ms), store, PrintingExecutor, mode)) {
        is SessionOpen.Opened -> opened.session
        is SessionOpen.Blocked -> error("store blocked: ${opened.reason}")
    }

/**
 * The steps repeat the desktop cycle test: enable, type until 30 min, see the reminder open, then
 * rest quietly for 3 min.
 */
fun main() = runBlocking {
    val store = MemoryStateStore()
    val session = open(store, 0, RecoveryMode.CRASH_OR_REBOOT)
    show("opened", session.state, 0)

    // Enabling at 1_000 starts the work period, so it runs out at 1_000 + 30 min = 1_801_000.
    show("enabled", session.accept(input(1_000, EngineEvent("enable", at(1_000), EventPayload.Enable))), 1_000)
    // A press every two minutes, shorter than the 3-minute rest, keeps the work period going.
    show("typed until 30 min", session.accept(input(30 * MINUTE, typing((2L..30L step 2).map { it * MINUTE }))), 30 * MINUTE)
    // No events, only evidence up to 1_801_000, so the period's end is reached and a reminder is
    // posted to the printing executor.
    show("work period over", session.accept(input(1_000 + 30 * MINUTE)), 1_000 + 30 * MINUTE)
    // The last press was at 30 min, so by 33 min there have been 3 quiet minutes and the rest is
    // credited.
    show("quiet for the rest", session.accept(input(33 * MINUTE)), 33 * MINUTE)

    val text = StateCodec.encode(session.storedSnapshot)
    // The cast throws `ClassCastException` if decoding gives `Unsupported` or `Corrupt`.
    val decoded = StateCodec.decode(text) as DecodeResult.Decoded
    println("encoded ${text.length} characters, decoded equal: ${decoded.value == session.storedSnapshot}")
    // `SAME_CONTINUITY` keeps the stored phase, as the recovery test shows, so the reopened
    // session continues from the rest instead of starting over.
    val reopened = open(MemoryStateStore(decoded.value), 34 * MINUTE, RecoveryMode.SAME_CONTINUITY)
    show("recovered after SAME_CONTINUITY", reopened.state, 34 * MINUTE)
}
