package app.brarolor.android.chats

import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.group.GroupSystemEventRecording
import app.brarolor.android.identity.IdentityId
import java.util.UUID

/** Records a group's system events in its thread, as a line from the member it is about, already read. */
class ThreadSystemEventRecorder(
    private val messages: MessageRepository,
    private val memberJoinedText: (String) -> String,
) : GroupSystemEventRecording {
    override suspend fun recordMemberJoined(
        groupId: String,
        ownerIdentityId: String,
        groupType: SepGroupType,
        joinerBlsPubkeyHex: String,
        alias: String?,
        atMillis: Long,
    ) {
        messages.append(
            ChatMessage(
                UUID.randomUUID(), groupId, IdentityId(ownerIdentityId), joinerBlsPubkeyHex, memberJoinedText(alias.orEmpty()), atMillis,
                MessageDirection.INCOMING, MessageStatus.READ, groupType = groupType,
            ),
        )
    }
}
