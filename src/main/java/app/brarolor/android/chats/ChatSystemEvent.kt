/*
 * Models serializable chat-timeline events where each subtype's SerialName marks which variant an
 * encoded entry holds.
 */
package app.brarolor.android.chats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * System-generated, non-message chat-timeline entries.
 */
@Serializable
sealed interface ChatSystemEvent {
    @Serializable @SerialName("member_joined")
    data class MemberJoined(val alias: String) : ChatSystemEvent

    /**
     * The group name is read and written under the key group_name, not groupName.
     */
    @Serializable @SerialName("you_joined")
    data class YouJoined(@SerialName("group_name") val groupName: String) : ChatSystemEvent
}
