package app.brarolor.android.group.creategroup

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.group.ChatGroup
import app.brarolor.android.group.CreateGroupError
import app.brarolor.android.group.CreateGroupProgress
import app.brarolor.android.group.CreateGroupRoute
import app.brarolor.android.group.CreateGroupState
import app.brarolor.android.group.OnymInvitee
import app.brarolor.android.group.OnymUIGovernance
import app.brarolor.android.group.WHITESPACE_REGEX
import app.brarolor.android.group.decodeHex
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The create wizard's state ([CreateGroupState]) and its steps; [create] runs the create action. */
class CreateGroupViewModel(
    private val create: suspend (String, String, List<ByteArray>, SepGroupType, ByteArray?, (CreateGroupProgress) -> Unit) -> ChatGroup,
    generatedName: String,
    private val malformedKeyMessage: String,
) : ViewModel() {
    private val _state = MutableStateFlow(CreateGroupState(generatedName = generatedName))
    val state: StateFlow<CreateGroupState> = _state.asStateFlow()

    fun pickGovernance(governance: OnymUIGovernance) {
        if (governance.isAvailable) _state.update { it.copy(governance = governance) }
    }

    fun setName(name: String) = _state.update { it.copy(name = name, nameFieldHasBeenFocused = true) }

    fun setInvitationMessage(message: String) = _state.update { it.copy(invitationMessage = message) }

    fun setInviteeInput(input: String) = _state.update { it.copy(inviteeInput = input, inviteeError = null) }

    fun go(route: CreateGroupRoute) = _state.update { it.copy(route = route, error = null) }

    /** Adds the pasted key as an invitee; a malformed one is refused with an inline error. */
    fun addInvitee() = _state.update { state ->
        if (!state.inviteeInputIsValid) return@update state.copy(inviteeError = malformedKeyMessage)
        val hex = WHITESPACE_REGEX.replace(state.inviteeInput, "").lowercase()
        val invitee = OnymInvitee(hex, decodeHex(hex)!!, hex.take(8) + "…" + hex.takeLast(4))
        state.copy(
            invitees = state.invitees.filterNot { it.id == hex } + invitee,
            inviteeInput = "",
            inviteeError = null,
            route = CreateGroupRoute.Step2,
        )
    }

    fun removeInvitee(id: String) = _state.update { state -> state.copy(invitees = state.invitees.filterNot { it.id == id }) }

    fun submit() {
        val state = _state.value
        if (!state.canSubmit) return
        _state.update { it.copy(route = CreateGroupRoute.Creating, error = null, progress = null) }
        viewModelScope.launch {
            try {
                val group = create(
                    state.effectiveName, state.invitationMessage, state.invitees.map { it.inboxPublicKey },
                    state.governance.sepGroupType, state.avatar,
                ) { progress -> _state.update { it.copy(progress = progress) } }
                _state.update { it.copy(createdGroup = group, route = CreateGroupRoute.Success) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: CreateGroupError) {
                _state.update { it.copy(error = e) }
            }
        }
    }
}
