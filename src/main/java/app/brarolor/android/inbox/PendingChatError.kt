/*
 * Declares the error kinds for pending chats; only MalformedInvite exists.
 */
package app.brarolor.android.inbox

enum class PendingChatError {
    MalformedInvite,
}
