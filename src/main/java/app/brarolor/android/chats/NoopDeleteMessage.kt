/*
 * Accepts a group id and a message UUID and ignores both, so invoking it has no effect.
 */
package app.brarolor.android.chats

import java.util.UUID

internal class NoopDeleteMessage : suspend (String, UUID) -> Unit {
  override suspend operator fun invoke(groupId: String, messageId: UUID) {}
}
