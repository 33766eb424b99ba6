package app.brarolor.android.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brarolor.android.identity.IdentityId
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/**
 * The share-invite screen of one group: each opening mints a fresh invite link (an intro key of
 * the active identity) for it, lists the group's other links, rotates the current one (revoking
 * it for a new one) and revokes any other.
 */
class ShareInviteViewModel(
    private val introKeyStore: IntroKeyStore,
    private val groupRepository: GroupRepository,
    private val currentIdentityId: () -> IdentityId?,
) : ViewModel() {
    sealed interface State {
        data object Idle : State
        data class Loaded(val link: String) : State
        data class Failed(val message: String) : State
    }

    /** One invite link of the group other than the one shown; [status] is "active" or "revoked". */
    data class InviteRow(val status: String, val label: String?, val introPublicKeyHex: String)

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _isRotating = MutableStateFlow(false)
    val isRotating: StateFlow<Boolean> = _isRotating.asStateFlow()

    private val shown = MutableStateFlow<Pair<String, ByteArray>?>(null)

    val otherInvites: StateFlow<List<InviteRow>> = combine(introKeyStore.entriesFlow, shown) { entries, current ->
        entries.filter { entry ->
            current != null && entry.groupId == current.first && entry.ownerIdentityId == currentIdentityId() &&
                !entry.introPublicKey.contentEquals(current.second)
        }.map { InviteRow(if (it.revoked) "revoked" else "active", it.label, it.introPublicKey.toHexLower()) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun mintFor(groupId: String) {
        viewModelScope.launch { _state.value = mint(groupId) }
    }

    /** Revokes the shown link, so it stops working, and shows a new one. */
    fun rotateLink(groupId: String) {
        viewModelScope.launch {
            _isRotating.value = true
            shown.value?.let { introKeyStore.revoke(it.second) }
            _state.value = mint(groupId)
            _isRotating.value = false
        }
    }

    fun revoke(row: InviteRow, groupId: String) {
        viewModelScope.launch {
            introKeyStore.listForOwner(currentIdentityId()?.value ?: return@launch)
                .firstOrNull { it.groupId == groupId && it.introPublicKey.toHexLower() == row.introPublicKeyHex }
                ?.let { introKeyStore.revoke(it.introPublicKey) }
        }
    }

    private suspend fun mint(groupId: String): State {
        val owner = currentIdentityId() ?: return State.Failed("no active identity")
        val group = groupRepository.findForOwner(owner, groupId) ?: return State.Failed("no such group")
        val secret = X25519PrivateKeyParameters(SecureRandom())
        val entry = IntroKeyEntry(secret.generatePublicKey().encoded, secret.encoded, owner, groupId, System.currentTimeMillis())
        return try {
            introKeyStore.save(entry)
            shown.value = groupId to entry.introPublicKey
            State.Loaded(IntroCapability(entry.introPublicKey, group.name.ifBlank { null }).encode())
        } catch (e: Exception) {
            State.Failed(e.message ?: e.toString())
        }
    }
}
