/*
 * Serializable record of the last gate check result and success time, with optional refusal reason
 * and time.
 */
package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

@Serializable
data class PersistedGateState(
    @Serializable(with = GateCheckResultSerializer::class)
    val lastResult: GateCheckResult,
    val lastSuccessAt: String,
    val refusalReason: CheckRequiredReason? = null,
    val refusedAt: String? = null,
)
