package app.brarolor.android.recovery

import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.strings.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Milliseconds a copied phrase stays on the clipboard: 60_000L is one minute. */
private const val CLIPBOARD_CLEAR_MS = 60_000L

/**
 * The current identity's recovery phrase, shown only past the biometric gate, and copied to a
 * clipboard that is cleared a minute later if it still holds the phrase.
 */
class RecoveryPhraseBackupViewModel(
    private val repository: IdentityRepository,
    private val activityProvider: () -> FragmentActivity,
    private val clipboard: ClipboardWriter,
    private val strings: StringProvider,
    private val canAuthenticate: () -> Int,
) : ViewModel() {
    sealed interface State {
        data object Hidden : State

        data class Shown(val phrase: String, val copied: Boolean) : State

        /** No phrase to show, or the gate refused. */
        data object Unavailable : State
    }

    private val _state = MutableStateFlow<State>(State.Hidden)
    val state: StateFlow<State> = _state.asStateFlow()

    private var copiedPhrase: String? = null

    fun reveal() {
        when (biometricGateDecision(canAuthenticate())) {
            BiometricGateDecision.PROMPT -> prompt()
            BiometricGateDecision.BYPASS -> show()
            BiometricGateDecision.DENY -> _state.value = State.Unavailable
        }
    }

    fun copy() {
        val shown = _state.value as? State.Shown ?: return
        clipboard.write(shown.phrase)
        copiedPhrase = shown.phrase
        _state.value = shown.copy(copied = true)
        viewModelScope.launch {
            delay(CLIPBOARD_CLEAR_MS)
            clipboard.clearIfStill(shown.phrase)
        }
    }

    /** Leaving the screen clears a phrase still on the clipboard at once. */
    override fun onCleared() {
        copiedPhrase?.let(clipboard::clearIfStill)
    }

    private fun prompt() {
        val activity = activityProvider()
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = show()
        }
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(strings.get(R.string.authenticate_to_reveal_recovery_phrase))
                .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
                .build(),
        )
    }

    private fun show() {
        viewModelScope.launch {
            _state.value = repository.recoveryPhrase()?.let { State.Shown(it, copied = false) } ?: State.Unavailable
        }
    }
}
