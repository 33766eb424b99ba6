package app.brarolor.android.chats

import app.brarolor.android.group.JoinRequestApprover
import app.brarolor.android.group.JoinRequestApproving
import app.brarolor.android.identity.IdentityId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** A join request as the thread shows it: who asks, its inbox key's fingerprint, its rules standing. */
data class ChatJoinRequestDisplay(
    val requestId: String,
    val alias: String,
    val fingerprint: String,
    val agreement: JoinRequestApprover.RulesAgreement,
    val isInFlight: Boolean = false,
    val errorText: String? = null,
)

/**
 * The join requests to [groupId] held by [owner], for its thread: approving one shows it in flight
 * until the anchoring ends, and a failure stays on its row.
 */
internal class ChatJoinRequests(
    private val approver: JoinRequestApproving?,
    groupId: String,
    owner: IdentityId,
    private val scope: CoroutineScope,
) {
    private val inFlight = MutableStateFlow<Set<String>>(emptySet())
    private val errors = MutableStateFlow<Map<String, String>>(emptyMap())

    val displays: StateFlow<List<ChatJoinRequestDisplay>> = combine(approver?.pending ?: MutableStateFlow(emptyList()), inFlight, errors) { pending, busy, failed ->
        pending.filter { it.groupId == groupId && it.ownerIdentityId == owner.value }.map {
            val inbox = it.payload.joinerInboxPublicKey.joinToString("") { b -> "%02x".format(b) }
            ChatJoinRequestDisplay(it.requestId, it.payload.displayName, inbox.take(16).chunked(4).joinToString(" "), it.agreement, it.requestId in busy, failed[it.requestId])
        }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    fun approve(requestId: String) {
        val approver = approver ?: return
        // Runs to its end even when the thread is left at once, so an approved request is consumed.
        scope.launch(NonCancellable) {
            inFlight.value += requestId
            val outcome = approver.approve(requestId)
            if (outcome is JoinRequestApprover.ApproveOutcome.Failed) errors.value += requestId to outcome.reason
            inFlight.value -= requestId
        }
    }

    fun decline(requestId: String) {
        scope.launch(NonCancellable) { approver?.decline(requestId) }
    }
}
