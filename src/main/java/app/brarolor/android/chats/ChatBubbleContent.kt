/*
 * Draws one chat message row: a reply icon behind it that fades and grows as the row is dragged
 * toward the start, and the row itself, shifted by that drag, holding the sender name, the message
 * body and, for outgoing messages, a status indicator. The caller owns all swipe state: the
 * animated offset, the accumulated drag and the armed flag. That state is handed to
 * detectChatBubbleSwipe, which moves the offset and calls onSwipeReply, while this class only
 * reads the offset to place the row and style the icon. Content runs as an extension on
 * BoxWithConstraintsScope because it needs maxWidth and align.
 */
package app.brarolor.android.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/**
 * Content of a chat bubble: the swipe-to-reply icon revealed behind the row,
 * and the sender header, body and delivery status inside a swipeable row.
 */
internal class ChatBubbleContent(
    private val maxWidthFraction: Float,
    private val onSwipeReply: (() -> Unit)?,
    private val dragOffset: Animatable<Float, AnimationVector1D>,
    private val thresholdPx: Float,
    private val scope: CoroutineScope,
    private val maxTravelPx: Float,
    private val haptic: HapticFeedback,
    private val isOutgoing: Boolean,
    private val dragAccumulated: MutableFloatState,
    private val swipeArmed: MutableState<Boolean>,
    private val sender: ChatSenderDisplay,
    private val message: ChatMessage,
    private val accentColor: Color,
    private val fill: Color,
    private val textColor: Color,
    private val retryEnabled: Boolean,
    private val onRetry: () -> Unit,
    private val imageLoader: ChatImageLoader,
    private val voiceLoader: ChatVoiceLoader,
    private val onImageTapped: (ChatImageAttachment) -> Unit,
    private val onVideoTapped: (ChatVideoAttachment) -> Unit,
    private val onAlbumItemTapped: (Int) -> Unit,
    private val onFailedMediaTap: () -> Unit,
    private val reply: ChatReplyQuote?,
    private val darkTheme: Boolean,
    private val isHighlighted: Boolean,
    private val onQuoteTap: () -> Unit,
    private val onReport: () -> Unit
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // The cap follows the box's measured width, so with maxWidth 360.dp and a fraction of 0.8
        // the column can be at most 288.dp wide.
        val bubbleMaxWidth = maxWidth * maxWidthFraction
        // With a null reply callback there is no icon and no gesture, but the row still reads
        // dragOffset for its position.
        if (onSwipeReply != null) {
            // A drag toward the start gives a negative offset, so negating it makes progress
            // positive. For example, -30px against a 60px threshold gives 0.5, while any drag
            // toward the end clamps to 0 and anything past the threshold clamps to 1.
            val revealProgress = (-dragOffset.value / thresholdPx).coerceIn(0f, 1f)
            // It is emitted before the Row, so the Row is drawn on top of it; it sits at the end
            // edge.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Reply, contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(22.dp)
                    .graphicsLayer {
                        alpha = revealProgress
                        // The scale runs from 0.6 at no progress to 1.0 at the threshold, so a
                        // progress of 0.5 gives 0.8.
                        val s = 0.6f + 0.4f * revealProgress
                        scaleX = s
                        scaleY = s
                    })
        }
        // The lambda form of offset reads dragOffset.value when the row is placed, and the value
        // is rounded to whole pixels.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(dragOffset.value.roundToInt(), 0) }
                .then(
                    if (onSwipeReply != null) {
                        // remember keeps the same gesture lambda across recompositions and
                        // rebuilds it only when one of the listed inputs changes.
                        val gesture: suspend PointerInputScope.() -> Unit = remember(
                            scope, dragOffset, onSwipeReply, maxTravelPx,
                            thresholdPx, haptic
                        ) {
                            {
                                // Drag towards the start; past the threshold the swipe arms and
                                // releasing triggers the reply.
                                detectChatBubbleSwipe(
                                    dragAccumulated, swipeArmed, scope, onSwipeReply, dragOffset,
                                    maxTravelPx, thresholdPx, haptic,
                                )
                            }
                        }
                        // onSwipeReply is the pointerInput key, so the gesture coroutine restarts
                        // when that callback changes.
                        Modifier.pointerInput(onSwipeReply, gesture)
                    } else Modifier
                ),
            horizontalArrangement = if (isOutgoing) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // widthIn caps the bubble at bubbleMaxWidth. The column's horizontal alignment matches
            // the Row's arrangement, so the header, body and status all sit on the same side as
            // the bubble.
            Column(
                modifier = Modifier.widthIn(max = bubbleMaxWidth),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = if (isOutgoing) Alignment.End else Alignment.Start,
            ) {
                // The header appears only when the sender display asks for it. Its test tag
                // includes the message id so that each row's label can be told apart.
                if (sender.showNameHeader) {
                    Text(
                        text = sender.name,
                        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                        color = accentColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .testTag("chat_thread.sender.${message.id}"),
                    )
                }
                // hasMedia is true for any media item or a voice attachment. Such messages get a
                // null onRetry even when retry is enabled, so only text-only messages get the
                // retry action here, and failed media goes through onFailedMediaTap instead.
                val hasMedia = message.media.isNotEmpty() || message.voiceAttachment != null
                // replyAccent is null when there is no quote; otherwise the accent is resolved for
                // the current theme.
                BubbleBody(
                    text = message.body, fill = fill, textColor = textColor,
                    messageId = message.id,
                    onRetry = if (retryEnabled && !hasMedia) onRetry else null,
                    media = message.media,
                    voiceAttachment = message.voiceAttachment,
                    status = message.status,
                    imageLoader = imageLoader,
                    voiceLoader = voiceLoader,
                    onMediaTapped = onImageTapped,
                    onVideoTapped = onVideoTapped,
                    onAlbumItemTapped = onAlbumItemTapped,
                    onFailedMediaTap = onFailedMediaTap,
                    reply = reply,
                    replyAccent = reply?.accent?.color(darkTheme),
                    isOutgoing = isOutgoing,
                    isSearchHighlighted = isHighlighted,
                    onQuoteTap = onQuoteTap,
                    onReport = onReport,
                )
                if (isOutgoing) {
                    // statusVisualFor can return null for a status, and in that case no indicator
                    // is drawn.
                    statusVisualFor(message.status)?.let { visual ->
                        StatusIndicator(visual, message.id)
                    }
                }
            }
        }
    }
}
