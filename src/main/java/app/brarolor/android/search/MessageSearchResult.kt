/*
 * Immutable record of one message search hit, labeled with its chat's name.
 */
package app.brarolor.android.search

import java.util.UUID

/**
 * Snippet holds the full message body; groupName becomes "Chat" when the group is unknown.
 */
data class MessageSearchResult(
    val messageId: UUID,
    val groupId: String,
    val groupName: String,
    val snippet: String,
    val sentAtMillis: Long,
)
