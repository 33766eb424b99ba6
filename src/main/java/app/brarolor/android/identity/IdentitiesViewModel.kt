package app.brarolor.android.identity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The identities list and its actions: switch, add or import, rename, remove. */
class IdentitiesViewModel(private val repository: IdentityRepository) : ViewModel() {
    class Row(val summary: IdentitySummary, val isActive: Boolean)

    /** What went wrong last, shown until [clearError]. */
    enum class Error { Add, InvalidMnemonic, Switch, Rename, Remove }

    val rows: StateFlow<List<Row>> = combine(repository.identities, repository.currentIdentityId) { list, current ->
        list.map { Row(it, it.id == current) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _error = MutableStateFlow<Error?>(null)
    val error: StateFlow<Error?> = _error.asStateFlow()

    fun select(id: IdentityId) = launchAction(Error.Switch) { repository.select(id) }

    /** Adds a new identity named [name], or imports [mnemonic] when given; the new one becomes active. */
    fun add(name: String, mnemonic: String? = null) = launchAction(Error.Add) { repository.add(mnemonic, name) }

    fun rename(id: IdentityId, name: String) = launchAction(Error.Rename) { repository.rename(id, name) }

    fun remove(id: IdentityId) = launchAction(Error.Remove) { repository.remove(id) }

    fun clearError() {
        _error.value = null
    }

    /** The active identity's name (its short id while unnamed), or null when there is none. */
    fun summaryLabel(): String? =
        rows.value.firstOrNull { it.isActive }?.summary?.let { it.name.ifBlank { it.id.value.take(8) } }

    private fun launchAction(error: Error, action: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                // Leaving the screen clears this view model; the store and the current id still change together.
                withContext(NonCancellable) { action() }
                _error.value = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: IdentityError.InvalidMnemonic) {
                _error.value = Error.InvalidMnemonic
            } catch (e: Throwable) {
                _error.value = error
            }
        }
    }
}
