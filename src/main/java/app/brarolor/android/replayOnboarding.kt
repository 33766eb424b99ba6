package app.brarolor.android

/** Brings the welcome tour back on the next launch. */
internal suspend fun replayOnboarding(onboarding: OnboardingUiDependencies) {
    onboarding.requestRestart()
}
