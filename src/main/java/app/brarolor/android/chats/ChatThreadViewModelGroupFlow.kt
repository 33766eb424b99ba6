package app.brarolor.android.chats

import app.brarolor.android.group.ChatGroup

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each group list to the group whose id matches this thread's, or null if absent. */
class ChatThreadViewModelGroupFlow(
  private val upstream: Flow<List<ChatGroup>>,
  private val model: ChatThreadViewModel,
) : Flow<ChatGroup?> {
  /**
   * Each collect subscribes to upstream again, and model.groupId is read for every list emitted.
   */
  override suspend fun collect(collector: FlowCollector<ChatGroup?>) {
    upstream.collect(
      ChatThreadViewModelGroupFilterCollector(
        collector = collector,
        model = model,
      ),
    )
  }
}
