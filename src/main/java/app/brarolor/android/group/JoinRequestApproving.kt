/*
 * Contract that exposes pending join requests as a StateFlow and approves or declines them by
 * request id.
 */
package app.brarolor.android.group

import kotlinx.coroutines.flow.StateFlow

interface JoinRequestApproving {
    val pending: StateFlow<List<JoinRequestApprover.PendingRequest>>

    fun start()

    suspend fun approve(requestId: String): JoinRequestApprover.ApproveOutcome

    suspend fun decline(requestId: String)
}
