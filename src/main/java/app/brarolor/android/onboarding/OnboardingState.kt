package app.brarolor.android.onboarding

/** Where the tour stands: its step, and how its identity came to be. */
data class OnboardingState(
    val step: OnboardingStep = OnboardingStep.Welcome,
    val identityOrigin: IdentityOrigin = IdentityOrigin.Created,
)
