/*
 * Holds the sender name, accent and name-header flag the UI shows per message.
 */
package app.brarolor.android.chats

import app.brarolor.android.design.OnymAccent

/** Per-message sender identity for the UI. */
data class ChatSenderDisplay(
    val name: String,
    val accent: OnymAccent,
    val showNameHeader: Boolean,
) {
    companion object {
        /**
         * Fallback: empty name, blue accent, no header.
         */
        val Unknown =
            ChatSenderDisplay(
                name = "",
                accent = OnymAccent.Blue,
                showNameHeader = false,
            )
    }
}
