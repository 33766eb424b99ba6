package app.brarolor.android.chats

import app.brarolor.android.group.ChatGroup

import kotlinx.coroutines.flow.FlowCollector

/** Emits the group whose id matches this thread's, or null if the list has none. */
class ChatThreadViewModelGroupFilterCollector(
  private val collector: FlowCollector<ChatGroup?>,
  private val model: ChatThreadViewModel,
) : FlowCollector<List<ChatGroup>> {
  override suspend fun emit(value: List<ChatGroup>) {
    // Only the first match is forwarded. Every list without the id emits null rather than being
    // skipped.
    collector.emit(value.firstOrNull { it.id == model.groupId })
  }
}
