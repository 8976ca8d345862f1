package dev.evrelix.core

/**
 * Shared test doubles: the StateStore and EffectExecutor a caller hands in, and time helpers.
 */
class MemoryStore(var stored: StoredSnapshot? = null) : StateStore {
    var blocked: String? = null
    var failCommits = false

    /**
     * A blocked reason wins over any stored snapshot.
     */
    override suspend fun load(): StoreLoad =
        blocked?.let { StoreLoad.Blocked(it) } ?: stored?.let { StoreLoad.Loaded(it) } ?: StoreLoad.Missing

    override suspend fun commit(expectedRevision: Long?, snapshot: StoredSnapshot): StoreCommit {
        // Acts as a compare-and-set: a commit succeeds only when the expected revision matches the
        // stored one, so a null expectation succeeds only while nothing is stored.
        if (failCommits || expectedRevision != stored?.revision) return StoreCommit.Failed("refused")
        stored = snapshot
        return StoreCommit.Committed
    }
}

class RecordingExecutor(private val onExecute: (EngineEffect) -> Unit = {}) : EffectExecutor {
    val effects = mutableListOf<EngineEffect>()

    override suspend fun execute(effect: EngineEffect) {
        // The hook runs before recording, so an effect whose hook throws is never added to the
        // list.
        onExecute(effect)
        effects += effect
    }

    inline fun <reified T : EngineEffect> of(): List<T> = effects.filterIsInstance<T>()
}

const val MINUTE = 60_000L

/**
 * Wall time is a fixed base plus the same offset, so both clocks advance together.
 */
fun at(ms: Long, epoch: String = "boot-1") = TimePoint(epoch, ms, 1_800_000_000_000L + ms)

/** Healthy evidence from [sources], complete up to and including [ms]. */
fun evidence(ms: Long, sources: Collection<SourceKind>, generation: Long = 1, health: SourceHealth = SourceHealth.HEALTHY) =
    sources.map { SourceEvidence(it, generation, at(ms + 1), health) }

val DESKTOP_SOURCES = listOf(SourceKind.INPUT, SourceKind.LIFECYCLE)
val ANDROID_SOURCES = listOf(SourceKind.ACTIVITY, SourceKind.CALLS, SourceKind.LIFECYCLE)

fun control(id: String, ms: Long, payload: EventPayload) = EngineEvent(id, at(ms), payload)

fun press(id: String, ms: Long) = typing(id, listOf(ms))

fun android(id: String, ms: Long, activity: AndroidActivity, call: CallState = CallState.IDLE_VERIFIED) =
    EngineEvent(id, at(ms), EventPayload.AndroidObservation(activity, call), SourceKind.ACTIVITY, 1)

fun desktopInput(ms: Long, vararg events: EngineEvent) = ReducerInput(at(ms), events.toList(), evidence(ms, DESKTOP_SOURCES))

fun androidInput(ms: Long, vararg events: EngineEvent) = ReducerInput(at(ms), events.toList(), evidence(ms, ANDROID_SOURCES))

/**
 * Casting throws if the store or recovery mode keeps the session from opening.
 */
suspend fun openSession(
    store: StateStore,
    executor: EffectExecutor,
    platform: PlatformKind = PlatformKind.DESKTOP,
    ms: Long = 0,
    mode: RecoveryMode = RecoveryMode.CRASH_OR_REBOOT,
    gapRest: GapRestProof? = null,
): EngineSession = (EngineSession.open(platform, at(ms), store, executor, mode, gapRest) as SessionOpen.Opened).session

/** A desktop state that is Working from [ms], reduced straight through BreakEngine. */
fun workingDesktop(ms: Long = 1_000): AppState =
    BreakEngine.reduce(AppState.initial(PlatformKind.DESKTOP, at(0)), desktopInput(ms, control("enable", ms, EventPayload.Enable))).state

/** One desktop summary holding a press at each of [times]. */
fun typing(id: String, times: List<Long>) = EngineEvent(
    id, at(times.last()), EventPayload.DesktopActivity(DesktopActivitySummary(presses = times.map(::at))), SourceKind.INPUT, 1,
)

/** A desktop state whose reminder opened at 30 min + 1 s, after a press every two minutes up to 30 min. */
fun reminderDesktop(): AppState {
    // Presses land every two minutes from 2 to 30 minutes, fifteen in all.
    val typed = BreakEngine.reduce(workingDesktop(), desktopInput(30 * MINUTE, typing("typing", (2L..30L step 2).map { it * MINUTE }))).state
    // An empty input one second later lets time alone open the reminder.
    return BreakEngine.reduce(typed, desktopInput(1_000 + 30 * MINUTE)).state
}
