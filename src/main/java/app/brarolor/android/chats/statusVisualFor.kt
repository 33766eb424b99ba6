/*
 * Maps each message status to the icon, tint and accessibility description that a chat bubble
 * shows for it. The `when` has no `else` branch, so adding a new status will not compile until it
 * gets a mapping here.
 */
package app.brarolor.android.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Schedule
import app.brarolor.android.strings.R

/** How an outgoing message's status shows; a received message shows none. */
fun statusVisualFor(status: MessageStatus): StatusVisual? = when (status) {
    MessageStatus.PENDING -> StatusVisual(Icons.Filled.Schedule, ChatStatusTint.Muted, R.string.msg_status_sending_cd)
    MessageStatus.SENT -> StatusVisual(Icons.Filled.Done, ChatStatusTint.Muted, R.string.msg_status_sent_cd)
    MessageStatus.DELIVERED -> StatusVisual(Icons.Filled.DoneAll, ChatStatusTint.Muted, R.string.msg_status_delivered_cd)
    // READ uses the same double-check icon as DELIVERED, so the two differ only in the accent tint
    // and the description.
    MessageStatus.READ -> StatusVisual(Icons.Filled.DoneAll, ChatStatusTint.Accent, R.string.msg_status_read_cd)
    MessageStatus.FAILED -> StatusVisual(Icons.Filled.ErrorOutline, ChatStatusTint.Error, R.string.msg_status_failed_cd)
    // Callers must handle null here and draw no indicator.
    MessageStatus.RECEIVED -> null
}
