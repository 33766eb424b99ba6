/*
 * Holds the state for onboarding's restore-from-seed screen as state flows: the typed phrase, an
 * error string resource id, an in-flight flag and a permission flag that is resolved once. Editing
 * the phrase clears any error. A submit normalizes the phrase, validates it, calls the supplied
 * restore hook and then advances the onboarding flow. Cancellation is re-thrown, while other
 * failures become `false` or an error id.
 */
package app.brarolor.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brarolor.android.foundation.Bip39
import app.brarolor.android.onboarding.IdentityOrigin
import app.brarolor.android.onboarding.OnboardingFlow
import app.brarolor.android.onboarding.OnboardingStep
import app.brarolor.android.onboarding.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class OnboardingHostViewModel(
    val flow: OnboardingFlow,
) : ViewModel() {
    private var restoreProbeStarted = false
    val restorePhrase = MutableStateFlow("")
    val restoreError = MutableStateFlow<Int?>(null)
    val restoreInFlight = MutableStateFlow(false)

    /** Whether `restoreIdentity` may run, probed once per host. Starts `null` (unresolved),
     *  then resolves and is never re-probed. */
    val restoreAllowed = MutableStateFlow<Boolean?>(null)

    fun clearRestoreInput() {
        restorePhrase.value = ""
        restoreError.value = null
    }

    fun editRestorePhrase(text: String) {
        restorePhrase.value = text
        restoreError.value = null
    }

    /**
     * Resolve [restoreAllowed] once. A throwing probe folds to `false`;
     * cancellation is re-thrown.
     */
    fun probeRestoreAllowed(probe: suspend () -> Boolean) {
        // The flag is set before launching, so any later call returns here even while the first
        // probe is still running.
        if (restoreProbeStarted) return
        restoreProbeStarted = true
        viewModelScope.launch {
            val allowed = try {
                probe()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                false
            }
            restoreAllowed.value = allowed
        }
    }

    fun submitRestore(restoreIdentity: suspend (String) -> Unit) {
        // The flag is raised before the launch at the line below, so a rapid second submit is
        // dropped.
        if (restoreInFlight.value) return
        val normalized = Bip39.normalizeMnemonic(restorePhrase.value)
        val words = Bip39.mnemonicWordCount(normalized)
        // Any other count, such as 11 words, returns silently and sets no error.
        if (words != 12 && words != 24) return
        restoreError.value = null
        restoreInFlight.value = true
        viewModelScope.launch {
            try {
                if (!Bip39.isValidMnemonic(normalized)) {
                    restoreError.value = R.string.onboarding_restore_error_invalid
                } else {
                    restoreIdentity(normalized)
                    // Only advance when the flow is still on Welcome.
                    flow.recordIdentityOrigin(IdentityOrigin.Restored)
                    if (flow.state.value.step == OnboardingStep.Welcome) flow.advance()
                    clearRestoreInput()
                }
            } catch (e: CancellationException) {
                // Re-thrown so that cancelling the scope is not shown as a restore failure.
                throw e
            } catch (_: Throwable) {
                restoreError.value = R.string.onboarding_restore_error_failed
            } finally {
                // Runs on success, failure and cancellation alike, so the user can always submit
                // again.
                restoreInFlight.value = false
            }
        }
    }
}
