package app.brarolor.android.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brarolor.android.group.ChatGroup
import app.brarolor.android.group.GroupRepository
import app.brarolor.android.identity.IdentityId
import android.net.Uri
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One chat thread of the identity [owner]: its group, its messages (each list read marks the
 * thread read and answers the new incoming messages with read receipts, when the setting allows),
 * and the composer's send, reply, retry and delete.
 */
class ChatThreadViewModel(
    val groupId: String,
    private val owner: IdentityId,
    private val groupRepository: GroupRepository,
    private val messageRepository: MessageRepository,
    private val sendText: suspend (String, String, UUID?) -> Unit,
    private val retryMessage: suspend (String, UUID) -> Unit,
    private val deleteMessage: suspend (String, UUID) -> Unit,
    val markRead: suspend (String, Long) -> Unit,
    private val receipts: ChatReceiptSending,
    private val readReceipts: ReadReceiptsPreferenceProvider,
    private val receiptScope: CoroutineScope,
    val imageLoader: ChatImageLoader,
    val voiceLoader: ChatVoiceLoader,
    val videoLoader: ChatVideoLoader,
    private val sendImage: suspend (String, ByteArray) -> Unit = NoopSendImage(),
    private val sendVideo: suspend (String, Uri) -> Unit = NoopSendVideo(),
    private val sendAlbum: suspend (String, List<ChatMediaSource>) -> Unit = NoopSendAlbum(),
    private val sendVoiceClip: suspend (String, ByteArray, Double, List<Int>) -> Unit = NoopSendVoiceClip(),
    joinRequestApproving: app.brarolor.android.group.JoinRequestApproving? = null,
) : ViewModel() {
    val group: StateFlow<ChatGroup?> = ChatThreadViewModelGroupFlow(groupRepository.snapshots, this)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _replyingTo = MutableStateFlow<UUID?>(null)
    val replyingTo: StateFlow<UUID?> = _replyingTo.asStateFlow()

    /** The last send's refusal, shown until the next send. */
    private val _sendError = MutableStateFlow<SendMessageError?>(null)
    val sendError: StateFlow<SendMessageError?> = _sendError.asStateFlow()

    private val joins = ChatJoinRequests(joinRequestApproving, groupId, owner, viewModelScope)

    /** The requests to join this group, when its admin is the owner. */
    val joinRequests: StateFlow<List<ChatJoinRequestDisplay>> = joins.displays

    fun approveJoinRequest(requestId: String) = joins.approve(requestId)

    fun declineJoinRequest(requestId: String) = joins.decline(requestId)

    init {
        viewModelScope.launch {
            messageRepository.messagesFor(owner, groupId).collect(ChatThreadViewModelMessagesCollector(_messages, this@ChatThreadViewModel))
        }
    }

    /** Picked photos and videos waiting for the next send. */
    private val _pendingMedia = MutableStateFlow<List<PendingMediaItem>>(emptyList())
    val pendingMedia: StateFlow<List<PendingMediaItem>> = _pendingMedia.asStateFlow()

    fun attach(items: List<PendingMediaItem>) {
        _pendingMedia.value += items
    }

    fun removeAttachment(id: UUID) {
        _pendingMedia.value = _pendingMedia.value.filterNot { it.id == id }
    }

    fun clearAttachments() {
        _pendingMedia.value = emptyList()
    }

    /** Taken by each send, so that messages go out (and are listed) in the order they were sent. */
    private val sending = Mutex()

    /** Sends the picked media, if any (one photo, one video, or an album), then [body] unless it is empty. */
    fun send(body: String) {
        val replyTo = _replyingTo.value
        _replyingTo.value = null
        val media = _pendingMedia.value.map { it.source }
        clearAttachments()
        viewModelScope.launch {
            _sendError.value = sending.withLock { try {
                val single = media.singleOrNull()
                when {
                    single is ChatMediaSource.Image -> sendImage(groupId, single.bytes)
                    single is ChatMediaSource.Video -> sendVideo(groupId, single.uri)
                    media.isNotEmpty() -> sendAlbum(groupId, media)
                }
                if (media.isEmpty() || body.isNotEmpty()) sendText(groupId, body, replyTo)
                null
            } catch (e: SendMessageError) {
                e
            } }
        }
    }

    /** Sends a finished recording and drops its file. */
    fun sendVoice(recording: ChatVoiceRecorder.Recording) {
        viewModelScope.launch {
            _sendError.value = sending.withLock { try {
                sendVoiceClip(groupId, recording.file.readBytes(), recording.durationSeconds, recording.amplitudeSamples)
                null
            } catch (e: SendMessageError) {
                e
            } finally {
                recording.file.delete()
            } }
        }
    }

    /** UI tests' stand-in for a recording: a second of silence. */
    fun sendVoiceCanned() {
        viewModelScope.launch { sending.withLock { runCatching { sendVoiceClip(groupId, ByteArray(CANNED_VOICE_BYTES), 1.0, List(10) { 0 }) } } }
    }

    fun retry(messageId: UUID) {
        viewModelScope.launch { runCatching { retryMessage(groupId, messageId) } }
    }

    fun delete(messageId: UUID) {
        viewModelScope.launch { deleteMessage(groupId, messageId) }
    }

    fun startReply(messageId: UUID) {
        _replyingTo.value = messageId
    }

    fun cancelReply() {
        _replyingTo.value = null
    }

    /**
     * Incoming messages not yet read are read now: they are kept as READ, so none is answered
     * twice, and their senders get a read receipt unless the setting is off. Receipts go out in
     * [receiptScope], so leaving the thread at once neither loses them nor holds up marking it read.
     */
    internal suspend fun sendReadReceipts(messages: List<ChatMessage>) {
        val unread = messages.filter { it.direction == MessageDirection.INCOMING && it.status == MessageStatus.RECEIVED }
        if (unread.isEmpty()) return
        val current = group.value ?: groupRepository.findForOwner(owner, groupId) ?: return
        unread.forEach { messageRepository.updateStatus(it.id, owner, MessageStatus.READ) }
        if (!readReceipts.current()) return
        unread.groupBy { it.senderBlsPubkeyHex }.forEach { (sender, fromSender) ->
            val inboxKey = current.memberProfiles[sender]?.inboxPublicKey ?: return@forEach
            // A receipt that can't go out is not retried; the thread still reads as read.
            receiptScope.launch { runCatching { receipts.send(ChatReceiptPayload.Kind.READ, fromSender.map { it.id }, current.groupIdBytes, inboxKey) } }
        }
    }

    /** The report flow's hooks; none while moderation is absent, and then no message is reportable. */
    internal var reporting: ChatReporting? = null

    internal val _reportState = MutableStateFlow<ReportUiState?>(null)

    /** The report sheet's state; null while none is shown. */
    val reportState: StateFlow<ReportUiState?> = _reportState.asStateFlow()

    /** Counts the reports begun, so a superseded one writes no state. */
    internal var prepareGeneration = 0

    fun canReport(message: ChatMessage, group: ChatGroup): Boolean = reporting?.isReportable?.invoke(message, group) == true

    /** Opens the report sheet for [message]: its evidence, then the classes to pick from. */
    fun report(message: ChatMessage) {
        val hooks = reporting ?: return
        val current = group.value ?: return
        val generation = ++prepareGeneration
        _reportState.value = ReportUiState.Preparing
        viewModelScope.launch { ChatThreadViewModelBeginReport(hooks, message, current, generation, this@ChatThreadViewModel)(this) }
    }

    /** Files the report on the sheet under [classId]. */
    fun submitReport(classId: String) {
        val form = _reportState.value as? ReportUiState.Form ?: return
        val hooks = reporting ?: return
        _reportState.value = ReportUiState.Submitting
        viewModelScope.launch {
            _reportState.value = when (val outcome = hooks.submit(form.evidence, classId)) {
                ReportSubmitOutcome.Filed -> ReportUiState.Filed
                ReportSubmitOutcome.AlreadyFiled -> ReportUiState.AlreadyFiled
                is ReportSubmitOutcome.Failed -> form.copy(error = outcome.error)
            }
        }
    }

    fun dismissReport() {
        prepareGeneration++
        _reportState.value = null
    }
}

/** The canned voice note's size: a second of 8 kHz 8-bit silence. */
private const val CANNED_VOICE_BYTES = 8000
