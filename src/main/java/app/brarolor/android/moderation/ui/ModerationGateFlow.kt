package app.brarolor.android.moderation.ui

import app.brarolor.android.moderation.GateCheckRepository
import app.brarolor.android.moderation.GateStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The moderation gate as the UI sees it: the [GateCheckRepository]'s status as a [RootGate]. */
class ModerationGateFlow(private val gateCheck: GateCheckRepository, private val scope: CoroutineScope) {
    private val gates = MutableStateFlow<RootGate>(RootGate.Operational(emptyList()))

    /** The gate; the app runs (with no open cases) until a check says otherwise. */
    val snapshots: StateFlow<RootGate> = gates.asStateFlow()

    /** Follows the gate check's status from now on. */
    fun start() {
        scope.launch { gateCheck.status.collect { gates.value = it.toRootGate() } }
    }

    /** Told on every foreground, so the gate can check again. */
    fun appForegrounded() {
        scope.launch { gateCheck.checkIfDue() }
    }

    /** A consent changes what the backend knows of the user: check at once. */
    fun consentCompleted() = retry()

    /** Checks at once (the check-required screen's retry). */
    fun retry() {
        scope.launch { gateCheck.check() }
    }

    private fun GateStatus.toRootGate(): RootGate = when (this) {
        GateStatus.Unknown, GateStatus.NotMandated -> RootGate.Operational(emptyList())
        is GateStatus.Operational -> RootGate.Operational(openCases)
        is GateStatus.Banned -> RootGate.Banned(state)
        is GateStatus.GateCheckRequired -> RootGate.CheckRequired(reason)
    }
}
