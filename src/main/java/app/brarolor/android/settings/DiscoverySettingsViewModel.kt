package app.brarolor.android.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brarolor.android.discovery.DiscoveryRepository
import app.brarolor.android.discovery.DiscoveryState
import app.brarolor.android.discovery.PendingDiscoverySource
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The discovery settings: the providers followed, removing one, and adding one by its manifest's
 * URL (fetched and verified first, then pinned on confirmation). Writes go to [writeScope] when
 * given, else to the view model's own scope.
 */
class DiscoverySettingsViewModel(
    private val repository: DiscoveryRepository,
    private val writeScope: CoroutineScope?,
) : ViewModel() {
    val state: StateFlow<DiscoveryState> = repository.snapshots
    val addUrl = MutableStateFlow("")
    val pending = MutableStateFlow<PendingDiscoverySource?>(null)
    val addFailed = MutableStateFlow(false)
    val fetching = MutableStateFlow(false)

    private val scope: CoroutineScope get() = writeScope ?: viewModelScope

    fun editUrl(text: String) {
        addUrl.value = text
        addFailed.value = false
    }

    /** Fetches the provider at the typed URL; one that doesn't verify sets [addFailed]. */
    fun fetch() {
        if (fetching.value) return
        fetching.value = true
        viewModelScope.launch {
            try {
                pending.value = repository.addSource(addUrl.value.trim())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                addFailed.value = true
            } finally {
                fetching.value = false
            }
        }
    }

    /** Pins the fetched provider, labelled by its host, then calls [onDone]. */
    fun confirm(onDone: () -> Unit) {
        val source = pending.value ?: return
        scope.launch {
            repository.confirmAddSource(source, runCatching { URI(source.url).host }.getOrNull() ?: source.url)
            onDone()
        }
    }

    fun remove(providerId: String) {
        scope.launch { repository.removeSource(providerId) }
    }

    /** Clears the add flow, as leaving its screen does. */
    fun resetAdd() {
        addUrl.value = ""
        pending.value = null
        addFailed.value = false
    }
}
