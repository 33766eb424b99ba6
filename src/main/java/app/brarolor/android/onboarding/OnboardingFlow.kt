package app.brarolor.android.onboarding

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The welcome tour's position: steps forward and back, from Welcome to Done. */
class OnboardingFlow {
    private val _state = MutableStateFlow(OnboardingState())
    val state: StateFlow<OnboardingState> = _state.asStateFlow()

    /** The next step; Done stays Done. */
    fun advance() {
        val steps = OnboardingStep.entries
        _state.value = _state.value.copy(step = steps[minOf(_state.value.step.ordinal + 1, steps.lastIndex)])
    }

    /** The step before; Welcome stays Welcome. */
    fun back() {
        _state.value = _state.value.copy(step = OnboardingStep.entries[maxOf(_state.value.step.ordinal - 1, 0)])
    }

    fun recordIdentityOrigin(origin: IdentityOrigin) {
        _state.value = _state.value.copy(identityOrigin = origin)
    }
}
