package app.brarolor.android.chats

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

/** Forwards the latest message list to [messages], then sends read receipts. */
internal class ChatThreadViewModelMessagesCollector(
  private val messages: MutableStateFlow<List<ChatMessage>>,
  private val model: ChatThreadViewModel,
) : FlowCollector<List<ChatMessage>> {
  /**
   * On an empty list, state becomes empty and receipts get the empty list. markRead is skipped
   * because maxOfOrNull returns null.
   */
  override suspend fun emit(value: List<ChatMessage>) {
    // The list is published before receipts are sent, so it stays visible if sending receipts
    // fails.
    messages.value = value
    model.sendReadReceipts(value)
    // Mark the thread read up to the newest message.
    value.maxOfOrNull { it.sentAtMillis }?.let { model.markRead(model.groupId, it) }
  }
}
