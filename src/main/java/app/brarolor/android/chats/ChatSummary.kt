package app.brarolor.android.chats

import app.brarolor.android.group.ChatGroup

/** A row of the home: one of the active identity's groups and how many of its messages are unread. */
data class ChatSummary(val group: ChatGroup, val unreadCount: Int)
