package app.brarolor.android.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brarolor.android.recovery.StringProvider
import app.brarolor.android.strings.R
import app.brarolor.android.transport.blossom.BlossomServerEndpoint
import app.brarolor.android.transport.blossom.BlossomServersRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The media servers list: add a custom `https://` server, remove one. Writes run in [writeScope]
 * when given, so they outlive the screen; else in the view model's scope.
 */
class BlossomServerSettingsViewModel(
    private val repository: BlossomServersRepository,
    private val strings: StringProvider,
    writeScope: CoroutineScope?,
) : ViewModel() {
    private val writes = writeScope ?: viewModelScope
    private val draft = MutableStateFlow(BlossomServerSettingsState())

    val state: StateFlow<BlossomServerSettingsState> = combine(repository.snapshots, draft) { snapshot, d ->
        d.copy(snapshot = snapshot)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, BlossomServerSettingsState(snapshot = repository.snapshots.value))

    fun onDraftChange(text: String) {
        draft.value = draft.value.copy(customDraft = text, customDraftError = null)
    }

    /** Adds the draft when it is an `https://` address; otherwise says why not and keeps it. */
    fun addCustom() {
        val url = validEndpointUrl(draft.value.customDraft, "https")
        if (url == null) {
            draft.value = draft.value.copy(customDraftError = strings.get(R.string.relayer_custom_invalid))
            return
        }
        draft.value = BlossomServerSettingsState()
        writes.launch { repository.addEndpoint(BlossomServerEndpoint.custom(url)) }
    }

    fun remove(url: String) {
        writes.launch { repository.removeEndpoint(url) }
    }
}
