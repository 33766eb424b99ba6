/*
 * Enumerates the three tints a chat status can be drawn with.
 */
package app.brarolor.android.chats

enum class ChatStatusTint { Muted, Error, Accent }
