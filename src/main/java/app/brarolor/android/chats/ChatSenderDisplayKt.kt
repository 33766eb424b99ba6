@file:JvmName("ChatSenderDisplayKt")

package app.brarolor.android.chats

import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.design.OnymAccent
import app.brarolor.android.group.MemberProfile
import java.util.UUID

/**
 * Resolves each message's display identity: the sender's name, the
 * BLS-derived accent and a name-header flag, shown only on the first
 * incoming message of a sender run outside one-on-one groups.
 */
internal fun buildSenderDisplays(messages: List<ChatMessage>, memberProfiles: Map<String, MemberProfile>): Map<UUID, ChatSenderDisplay> {
    // Keyed by message id; a repeated id keeps the later message's display.
    val result = HashMap<UUID, ChatSenderDisplay>(messages.size)
    // Starts as null, so the first message always opens a run.
    var previousSenderKey: String? = null
    for (message in messages) {
        val senderKey = message.senderBlsPubkeyHex
        val isIncoming = message.direction == MessageDirection.INCOMING
        val isOneOnOne = message.groupType == SepGroupType.ONE_ON_ONE
        val isFirstOfRun = senderKey != previousSenderKey
        result[message.id] =
            ChatSenderDisplay(
                name = senderName(senderKey, memberProfiles),
                accent = OnymAccent.forSender(senderKey),
                showNameHeader = isIncoming && !isOneOnOne && isFirstOfRun,
            )
        // Updated for every message, whatever its direction, so any different sender in between
        // restarts the run.
        previousSenderKey = senderKey
    }
    return result
}

fun senderName(blsPubkeyHex: String, memberProfiles: Map<String, MemberProfile>): String {
    // The member's alias, or a short key prefix when none is known.
    val alias = memberProfiles[blsPubkeyHex]?.alias.orEmpty()
    if (alias.isNotEmpty()) return alias
    // With no alias, key "a1b2c3d4e5f6" gives "BLS a1b2c3d4". A key shorter than 8 characters is
    // shown whole.
    return "BLS ${blsPubkeyHex.take(8)}"
}
