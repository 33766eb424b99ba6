/*
 * Renders the chat thread scaffold's content from observable state. On each recomposition it reads
 * the group, messages, join requests, pending media and reply target from the State holders, then
 * passes them and the view model callbacks to ChatThreadBody. The tap and failed-delivery
 * callbacks only write into the MutableState holders supplied by the caller, and whatever observes
 * those holders reacts to the new value.
 */
package app.brarolor.android.chats

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.brarolor.android.UITestRegistry
import app.brarolor.android.group.ChatGroup
import app.brarolor.android.group.MemberProfile
import java.util.UUID

// Scaffold content of the chat thread: the thread body, or a placeholder when the group is missing.
internal class ChatThreadScreenContent(
    private val viewModel: ChatThreadViewModel,
    private val namedProfiles: Map<String, MemberProfile>,
    private val onAttach: () -> Unit,
    private val scrollToMessageId: java.util.UUID?,
    val groupState: androidx.compose.runtime.State<app.brarolor.android.group.ChatGroup?>,
    val messagesState: androidx.compose.runtime.State<List<app.brarolor.android.chats.ChatMessage>>,
    val joinRequestsState: androidx.compose.runtime.State<List<app.brarolor.android.chats.ChatJoinRequestDisplay>>,
    val pendingMediaState: androidx.compose.runtime.State<List<app.brarolor.android.chats.PendingMediaItem>>,
    val replyingToState: androidx.compose.runtime.State<java.util.UUID?>,
    val viewingImageState: androidx.compose.runtime.MutableState<app.brarolor.android.chats.ChatImageAttachment?>,
    val playingVideoState: androidx.compose.runtime.MutableState<app.brarolor.android.chats.ChatVideoAttachment?>,
    val galleryContextState: androidx.compose.runtime.MutableState<app.brarolor.android.chats.AlbumGalleryContext?>,
    val failedMenuMessageIdState: androidx.compose.runtime.MutableState<java.util.UUID?>
) {
    /**
     * The invoke operator lets the caller use an instance like a composable lambda, for example
     * content(padding) inside a Scaffold.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Reading the group once into a local subscribes this composable to group changes and
        // gives a non-null value for the invitation message and the canReport closure.
        val group = groupState.value
        if (group == null) {
            MissingGroup(padding)
        } else {
            // Every State is read with .value here, so a change to any of them recomposes the
            // body. The image, video and retry callbacks store their argument, and the album
            // callback stores the tapped media and index as an AlbumGalleryContext. canReport
            // checks each message against the group read in this composition.
            ChatThreadBody(
                messages = messagesState.value,
                joinRequests = joinRequestsState.value,
                onApprove = viewModel::approveJoinRequest,
                onReject = viewModel::declineJoinRequest,
                namedProfiles = namedProfiles,
                invitationMessage = group.invitationMessage,
                padding = padding,
                onSend = viewModel::send,
                onRetry = viewModel::retry,
                onAttach = onAttach,
                onSendVoice = viewModel::sendVoice,
                // Canned voice sending is only offered while UI tests are running.
                onSendVoiceCanned = if (UITestRegistry.enabled) {
                    { viewModel.sendVoiceCanned() }
                } else {
                    null
                },
                imageLoader = viewModel.imageLoader,
                voiceLoader = viewModel.voiceLoader,
                onImageTap = { viewingImageState.value = it },
                onVideoTap = { playingVideoState.value = it },
                onOpenAlbum = { media, index -> galleryContextState.value = AlbumGalleryContext(media, index) },
                onRetryDelivery = { failedMenuMessageIdState.value = it },
                pendingMedia = pendingMediaState.value,
                onRemoveAttachment = viewModel::removeAttachment,
                onClearAttachments = viewModel::clearAttachments,
                scrollToMessageId = scrollToMessageId,
                replyingTo = replyingToState.value,
                onStartReply = viewModel::startReply,
                onCancelReply = viewModel::cancelReply,
                canReport = { message: ChatMessage -> viewModel.canReport(message, group) },
                onReport = viewModel::report
            )
        }
    }
}
