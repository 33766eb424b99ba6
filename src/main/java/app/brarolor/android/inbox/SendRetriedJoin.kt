package app.brarolor.android.inbox

import app.brarolor.android.group.GroupRules

/**
 * Retry a join through the normal send pipeline: reuse the persisted joiner
 * label when present, else compute it from the owner identity, and normalize
 * the stored invitation message.
 */
internal suspend fun sendRetriedJoin(chat: PendingChat, model: PendingChatsViewModel) {
    // A persisted label wins, so a retry reuses it; compute one only when null.
    val label = chat.joinerLabel ?: model.displayLabel(chat.ownerIdentityId)
    val rules = GroupRules.normalized(chat.invitationMessage)
    model.send(chat, label, rules)
}
