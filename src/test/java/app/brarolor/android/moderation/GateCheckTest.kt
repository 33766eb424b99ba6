/*
 * Exercises GateCheckRepository, which asks an enforcement backend whether this release or its
 * users are under a verdict and turns the answer, or a failure to reach the backend, into a
 * GateStatus. One test runs a stub backend as a separate Java process and reads its port from the
 * first line the process prints. The others use an in-memory backend whose answer can be swapped
 * between checks, and a clock the test moves by hand. Together they cover the ban that
 * ModerationGateFlow shows, the offline grace window, clock rollback, a refused request and the
 * minimum recheck interval.
 */
package app.brarolor.android.moderation

import app.brarolor.android.moderation.ui.ModerationGateFlow
import app.brarolor.android.moderation.ui.RootGate
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test

class GateCheckTest {
    /**
     * Holds the last persisted gate state in memory, so a repository sees what it saved on earlier
     * checks within one test.
     */
    private class MemoryStore : GateStateStore {
        var state: PersistedGateState? = null
        override suspend fun load() = state
        override suspend fun save(state: PersistedGateState) {
            this.state = state
        }
    }

    /** A backend that answers [answer], or throws it. */
    private class Backend(var answer: () -> GateCheckResult) : EnforcementBackendClient {
        /**
         * Only gateCheck is expected; if the repository ever makes any of the other calls, error()
         * fails the test.
         */
        override suspend fun fetchChallenge(purpose: String) = error("not asked")
        override suspend fun enrollDevice(request: EnrollmentRequest) = error("not asked")
        override suspend fun countersignMandate(mandateWireBytes: ByteArray) = error("not asked")
        override suspend fun gateCheck(request: GateCheckRequest) = answer()
    }

    private val start = Instant.parse("2026-01-01T00:00:00Z")

    @Test
    fun aReleaseTheBackendBansShowsBannedAndAnUnreachableOneNeverCheckedRequiresACheck() = runBlocking {
        // Port 0 lets the stub choose a free port, which it reports on its first output line as
        // "listening <port>". Repositories built with the same release string as the last argument
        // are answered with a ban, and those with another release are not.
        val backend = ProcessBuilder("java", "stubs/EnforcementBackend.java", "serve", "0", "9.9.9")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            val url = "http://127.0.0.1:" + backend.inputStream.bufferedReader().readLine().removePrefix("listening ") + "/v1"
            val banned = GateCheckRepository(OkHttpEnforcementBackendClient(url), MemoryStore(), "9.9.9", scope)
            val gate = ModerationGateFlow(banned, scope).also { it.start() }
            banned.start()
            // Waits up to ten seconds for the first snapshot that is not Operational, since the
            // flow can be Operational before the backend's answer arrives.
            val shown = withTimeout(10_000) { gate.snapshots.first { it !is RootGate.Operational } }
            assertEquals(RootGate.Banned(BanState("banned at start", "verdict-9.9.9")), shown)
            assertEquals(GateStatus.Operational(), GateCheckRepository(OkHttpEnforcementBackendClient(url), MemoryStore(), "1.0", scope).check())
            // Killing the stub makes the next check unreachable. A fresh MemoryStore holds no
            // earlier answer, so there is no grace to fall back on and the reason is
            // NEVER_CHECKED.
            backend.destroyForcibly().waitFor()
            assertEquals(
                GateStatus.GateCheckRequired(CheckRequiredReason.NEVER_CHECKED),
                GateCheckRepository(OkHttpEnforcementBackendClient(url), MemoryStore(), "1.0", scope).check(),
            )
        } finally {
            // Cancels the gate flow and the repository work launched on this scope before the
            // process is destroyed.
            scope.cancel()
            backend.destroy()
        }
    }

    @Test
    fun offlineTheLastAnswerStandsForTheGraceUnlessTheClockWentBackOrTheBackendRefused() = runBlocking {
        var now = start
        val store = MemoryStore()
        val backend = Backend { GateCheckResult.Clear() }
        val gate = GateCheckRepository(backend, store, "1.0", CoroutineScope(Dispatchers.Default), clock = { now })
        // A first successful check stores its answer and time, which the offline checks below fall
        // back on.
        gate.check()
        backend.answer = { throw BackendUnreachableException("down") }
        // Exactly at the end of the grace the stored answer still stands, and one second later it
        // does not, so the boundary is inclusive.
        now = start + GateCheckPolicy.DEFAULT.offlineGrace
        assertEquals(GateStatus.Operational(), gate.check())
        now = start + GateCheckPolicy.DEFAULT.offlineGrace + Duration.ofSeconds(1)
        assertEquals(GateStatus.GateCheckRequired(CheckRequiredReason.OFFLINE_GRACE_EXPIRED), gate.check())
        // A clock earlier than the recorded check counts as a rollback and refuses the stored
        // answer rather than extending it.
        now = start - Duration.ofSeconds(1)
        assertEquals(GateStatus.GateCheckRequired(CheckRequiredReason.CLOCK_ROLLBACK), gate.check())
        now = start
        backend.answer = { throw BackendRejectedException(403, "refused", "no") }
        assertEquals(GateStatus.GateCheckRequired(CheckRequiredReason.BACKEND_REFUSED), gate.check())
        backend.answer = { throw BackendUnreachableException("down") }
        // Once the backend has refused, a later unreachable answer keeps the refusal reason
        // instead of falling back on the stored clear answer.
        assertEquals(GateStatus.GateCheckRequired(CheckRequiredReason.BACKEND_REFUSED), gate.check())
    }

    @Test
    fun aForegroundChecksAgainOnlyAfterTheMinimumInterval() = runBlocking {
        var now = start
        var checks = 0
        val gate = GateCheckRepository(
            Backend { checks++; GateCheckResult.Clear() }, MemoryStore(), "1.0", CoroutineScope(Dispatchers.Default), clock = { now },
        )
        // The second call comes at the same instant and is skipped. The third comes exactly one
        // minimum interval later and runs, so checks counts two.
        gate.checkIfDue()
        gate.checkIfDue()
        now = start + GateCheckPolicy.DEFAULT.minRecheckInterval
        gate.checkIfDue()
        assertEquals(2, checks)
    }
}
