package app.brarolor.android.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * A list of servers the user edits: a custom address typed as a draft and added when it is a
 * [scheme] address (else [invalidDraft] is shown and the draft kept), and removal. [toState] joins the
 * stored list with the draft and its error. Writes run in [writeScope] when given, so they outlive
 * the screen; else in the view model's scope.
 */
abstract class EndpointSettingsViewModel<C, S>(
    snapshots: StateFlow<C>,
    private val scheme: String,
    private val invalidDraft: String,
    writeScope: CoroutineScope?,
    toState: (C, String, String?) -> S,
) : ViewModel() {
    protected val writes = writeScope ?: viewModelScope
    private val draft = MutableStateFlow<Pair<String, String?>>("" to null)

    val state: StateFlow<S> = combine(snapshots, draft) { snapshot, (text, error) -> toState(snapshot, text, error) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, toState(snapshots.value, "", null))

    fun onDraftChange(text: String) {
        draft.value = text to null
    }

    fun addCustom() {
        val url = validEndpointUrl(draft.value.first, scheme)
        if (url == null) {
            draft.value = draft.value.first to invalidDraft
            return
        }
        draft.value = "" to null
        writes.launch { add(url) }
    }

    fun remove(url: String) {
        writes.launch { removeEndpoint(url) }
    }

    protected abstract suspend fun add(url: String)

    protected abstract suspend fun removeEndpoint(url: String)
}
