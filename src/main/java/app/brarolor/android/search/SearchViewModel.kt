package app.brarolor.android.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brarolor.android.chats.MessageRepository
import app.brarolor.android.group.GroupRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Debounced search over chat messages.
 *
 * On every keystroke the query is updated synchronously and a
 * 200ms debounce timer is (re)started; when it fires, the view
 * model runs `messageRepository.search(query)`, enriches each hit
 * with its group's display name, and publishes the result list.
 * A blank query resets the results to empty.
 */
class SearchViewModel(
    private val messageRepository: MessageRepository,
    private val groupRepository: GroupRepository,
) : ViewModel() {

    private val _query = MutableStateFlow("")
    internal val query: StateFlow<String> = _query.asStateFlow()

    private val _results = MutableStateFlow<List<MessageSearchResult>>(emptyList())
    internal val results: StateFlow<List<MessageSearchResult>> = _results.asStateFlow()

    private var searchJob: Job? = null

    internal fun onQueryChange(newQuery: String) {
        _query.value = newQuery
        // Cancel the previous search so an older query still waiting in its delay never publishes
        // over newer results.
        searchJob?.cancel()

        // Trimmed text drives both the blank check and the search, so "  hi " searches "hi".
        val trimmed = newQuery.trim()
        if (trimmed.isEmpty()) {
            // Blank input clears results at once instead of waiting for the debounce.
            _results.value = emptyList()
            return
        }

        searchJob = viewModelScope.launch {
            delay(DEBOUNCE_MILLIS)
            val rows = messageRepository.search(trimmed)
            // Group names come from the snapshot taken when results arrive, so later renames do
            // not update them.
            val groupsById = groupRepository.snapshots.value
                .associateBy { it.id }
            _results.value = rows.map { row ->
                val groupName = groupsById[row.groupId]?.name ?: "Chat"
                MessageSearchResult(
                    messageId = row.id,
                    groupId = row.groupId,
                    groupName = groupName,
                    snippet = row.body,
                    sentAtMillis = row.sentAtMillis,
                )
            }
        }
    }

    private companion object {
        const val DEBOUNCE_MILLIS = 200L
    }
}
