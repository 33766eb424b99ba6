package app.brarolor.android.inbox

import app.brarolor.android.group.GroupRepository
import app.brarolor.android.group.GroupRules
import app.brarolor.android.group.IntroCapability
import app.brarolor.android.group.JoinRequestSender
import app.brarolor.android.group.toHexLowercase
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentityRepository
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The pending chats of the active identity, as rows of the home and their threads: offers to
 * accept, join requests sent and waiting, group states being checked. Accepting holds a
 * [JoinConfirmation] for the confirm screen; [confirmJoin] sends the join request.
 */
class PendingChatsViewModel(
    val repository: PendingChatRepository,
    val verificationStore: PendingVerificationStore,
    private val identities: IdentityRepository,
    private val groups: GroupRepository,
    private val sender: JoinRequestSender,
    private val verifier: GroupStateVerifier,
    private val scope: CoroutineScope,
) {
    /** One row: a pending chat ([chat]) or a group state being checked ([verification]). */
    data class Row(
        val id: String,
        val groupName: String,
        val receivedAt: Instant,
        val chat: PendingChat?,
        val verification: PendingGroupVerification?,
        val isSending: Boolean,
    )

    /** What the confirm screen shows and [confirmJoin] sends. */
    data class JoinConfirmation(
        val origin: Origin,
        val groupName: String,
        val rules: String?,
        val identityLabel: String,
        val suggestedLabel: String,
    ) {
        sealed class Origin {
            /** An invitation's pending chat, [rowId]. */
            data class Offer(val rowId: String) : Origin()

            /** An invite link or a scanned code. */
            data class Link(val capability: IntroCapability) : Origin()
        }
    }

    sealed class JoinDestination {
        /** The request went out; its pending chat waits for the admin. */
        data class Waiting(val rowId: String) : JoinDestination()

        data class Failed(val reason: JoinOutcome.FailureReason) : JoinDestination()
    }

    object JoinOutcome {
        enum class FailureReason { NOT_SENT, MALFORMED }
    }

    internal var pending: List<PendingChat> = emptyList()
    internal var verifying: List<PendingGroupVerification> = emptyList()
    internal var sendingIds: Set<String> = emptySet()

    /** Keys (group id and owner) of the chats waiting for their group, each "groupIdHex:owner". */
    internal var observedWaitingIds: Set<String> = emptySet()

    internal val _rows = MutableStateFlow<List<Row>>(emptyList())
    val rows: StateFlow<List<Row>> = _rows.asStateFlow()

    internal val _rowsReady = MutableStateFlow(false)
    val rowsReady: StateFlow<Boolean> = _rowsReady.asStateFlow()

    /** The waiting chats whose group is now held: key to group id. */
    internal val _materialized = MutableStateFlow<Map<String, String>>(emptyMap())
    val materialized: StateFlow<Map<String, String>> = _materialized.asStateFlow()

    private val _confirmation = MutableStateFlow<JoinConfirmation?>(null)
    val confirmation: StateFlow<JoinConfirmation?> = _confirmation.asStateFlow()

    fun start() {
        scope.launch { combine(repository.snapshots, repository.loaded, ::pairWithLoaded).collect(PendingChatsSnapshotCollector(this@PendingChatsViewModel)) }
        scope.launch { verificationStore.snapshots.collect(PendingVerificationsCollector(this@PendingChatsViewModel)) }
        scope.launch { groups.snapshots.collect(PendingChatsCollector(this@PendingChatsViewModel)) }
    }

    fun currentIdentityId(): IdentityId? = identities.currentIdentityId.value

    /** The name [owner] goes by, as a joiner's label. */
    fun displayLabel(owner: IdentityId): String = identities.identities.value.firstOrNull { it.id == owner }?.name.orEmpty()

    internal fun rebuild() {
        val chats = pending.map { Row(it.id, it.groupName, it.receivedAt, it, null, it.id in sendingIds) }
        val checks = verifying.map { Row(PendingChat.idFor(it.groupIdHex, it.ownerIdentityId), it.groupName, it.receivedAt, null, it, false) }
        _rows.value = (chats + checks.filter { check -> chats.none { it.id == check.id } }).sortedWith(RowByReceivedAtDescending())
    }

    fun holdConfirmation(confirmation: JoinConfirmation?) {
        _confirmation.value = confirmation
    }

    /** The confirmation for accepting the pending chat [rowId]; null when it is gone. */
    fun prepareAccept(rowId: String): JoinConfirmation? {
        val chat = repository.find(rowId) ?: return null
        val label = displayLabel(chat.ownerIdentityId)
        return JoinConfirmation(JoinConfirmation.Origin.Offer(rowId), chat.groupName, GroupRules.normalized(chat.invitationMessage), label, chat.joinerLabel ?: label)
    }

    /** The confirmation for joining through [capability] as the active identity; null without one. */
    fun prepareLink(capability: IntroCapability): JoinConfirmation? {
        val label = displayLabel(currentIdentityId() ?: return null)
        return JoinConfirmation(JoinConfirmation.Origin.Link(capability), capability.groupName.orEmpty(), null, label, label)
    }

    /** Sends the join request of [pending] under [label]. */
    suspend fun confirmJoin(pending: JoinConfirmation, label: String): JoinDestination {
        val chat = when (val origin = pending.origin) {
            is JoinConfirmation.Origin.Offer -> repository.find(origin.rowId)
            is JoinConfirmation.Origin.Link -> linkChat(origin.capability)
        } ?: return JoinDestination.Failed(JoinOutcome.FailureReason.MALFORMED)
        if (chat.introPublicKey == null) return JoinDestination.Failed(JoinOutcome.FailureReason.MALFORMED)
        sendConfirmedJoinOf(this, chat, label.trim(), pending)
        return if (repository.find(chat.id)?.status == PendingChat.Status.WAITING) {
            JoinDestination.Waiting(chat.id)
        } else {
            JoinDestination.Failed(JoinOutcome.FailureReason.NOT_SENT)
        }
    }

    /** A link's join waits as a pending chat under the link's key, until the admin's answer names the group. */
    private suspend fun linkChat(capability: IntroCapability): PendingChat? {
        val owner = currentIdentityId() ?: return null
        val id = PendingChat.idFor(capability.introPublicKey.toHexLowercase(), owner)
        repository.record(PendingChat(id, owner, capability.introPublicKey, capability.groupName.orEmpty(), "", "", Instant.now()))
        return repository.find(id)
    }

    /** Sends the pending chat [rowId]'s join request again. */
    suspend fun retry(rowId: String) {
        repository.find(rowId)?.let { sendRetriedJoin(it, this) }
    }

    /** Checks the group state of [groupIdHex] against the chain again. */
    suspend fun retryVerification(groupIdHex: String) = verifier.retry(groupIdHex)

    /** Stops waiting for the pending chat [rowId]. */
    suspend fun stopWaiting(rowId: String) = repository.delete(rowId)

    internal suspend fun send(chat: PendingChat, label: String, rules: String?) {
        val introKey = chat.introPublicKey ?: return
        sendingIds = sendingIds + chat.id
        rebuild()
        repository.setJoinerLabel(chat.id, label)
        repository.setRules(chat.id, rules)
        repository.setStatus(chat.id, PendingChat.Status.SENDING)
        val groupId = chat.groupIdHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val outcome = sender.send(IntroCapability(introKey, chat.groupName), chat.id, chat.ownerIdentityId, label, groupId, rules)
        if (outcome is JoinRequestSender.Outcome.Sent) repository.refreshReplyKey(chat.id, introKey)
        repository.setStatus(chat.id, if (outcome is JoinRequestSender.Outcome.Sent) PendingChat.Status.WAITING else PendingChat.Status.SEND_FAILED)
        sendingIds = sendingIds - chat.id
        rebuild()
    }
}
