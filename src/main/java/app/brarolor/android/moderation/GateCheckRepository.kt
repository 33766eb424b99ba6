package app.brarolor.android.moderation

import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The gate: asks the enforcement [backend] whether this [release] may run, at [start] and then on
 * [policy]'s schedule, keeping the last answer in [store]. While the backend can't be reached the
 * last answer stands for the policy's offline grace, unless the clock went back behind it.
 */
class GateCheckRepository(
    private val backend: EnforcementBackendClient,
    private val store: GateStateStore,
    private val release: String,
    private val scope: CoroutineScope,
    private val policy: GateCheckPolicy = GateCheckPolicy.DEFAULT,
    private val clock: () -> Instant = Instant::now,
    /** The key references whose open cases the backend is asked for. */
    private val users: suspend () -> List<String> = { emptyList() },
) {
    private val mutableStatus = MutableStateFlow<GateStatus>(GateStatus.Unknown)
    private val mutex = Mutex()
    private var lastAttempt: Instant? = null

    /** Where the gate stands; [GateStatus.Unknown] until the first check ends. */
    val status: StateFlow<GateStatus> = mutableStatus.asStateFlow()

    /** Checks now, then once every [GateCheckPolicy.interval]. */
    fun start() {
        scope.launch {
            while (true) {
                check()
                delay(policy.interval.toMillis())
            }
        }
    }

    /** Checks again unless the last check began less than [GateCheckPolicy.minRecheckInterval] ago. */
    suspend fun checkIfDue() {
        val last = lastAttempt
        if (last == null || Duration.between(last, clock()) >= policy.minRecheckInterval) check()
    }

    /** Asks the backend now and returns the status it leads to. */
    suspend fun check(): GateStatus = mutex.withLock {
        val now = clock()
        lastAttempt = now
        val stored = store.load()
        val status = try {
            val result = backend.gateCheck(GateCheckRequest(release, now.toString(), users()))
            store.save(PersistedGateState(result, now.toString()))
            result.toStatus()
        } catch (e: CancellationException) {
            throw e
        } catch (e: BackendRejectedException) {
            // The refusal stays on record, so that an offline start after it still requires a check.
            stored?.let { store.save(it.copy(refusalReason = CheckRequiredReason.BACKEND_REFUSED, refusedAt = now.toString())) }
            GateStatus.GateCheckRequired(CheckRequiredReason.BACKEND_REFUSED)
        } catch (e: BackendUnreachableException) {
            offline(stored, now)
        }
        mutableStatus.value = status
        status
    }

    /** The status from the stored state alone, when the backend can't be reached at [now]. */
    private fun offline(stored: PersistedGateState?, now: Instant): GateStatus {
        stored ?: return GateStatus.GateCheckRequired(CheckRequiredReason.NEVER_CHECKED)
        stored.refusalReason?.let { return GateStatus.GateCheckRequired(it) }
        val lastSuccess = Instant.parse(stored.lastSuccessAt)
        return when {
            now.isBefore(lastSuccess) -> GateStatus.GateCheckRequired(CheckRequiredReason.CLOCK_ROLLBACK)
            Duration.between(lastSuccess, now) > policy.offlineGrace ->
                GateStatus.GateCheckRequired(CheckRequiredReason.OFFLINE_GRACE_EXPIRED)
            else -> stored.lastResult.toStatus()
        }
    }

    private fun GateCheckResult.toStatus(): GateStatus = when (this) {
        is GateCheckResult.Clear -> GateStatus.Operational(openCases)
        is GateCheckResult.Banned -> GateStatus.Banned(state)
    }
}
