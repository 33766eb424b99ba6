package app.brarolor.android.onboarding

/** Decides at start whether the welcome tour shows. */
object OnboardingGate {
    /**
     * True when a restart was asked for, or when the tour was never completed and the user is new;
     * an existing user who never saw the tour has it marked completed instead.
     */
    suspend fun shouldOnboard(store: OnboardingStore, isExistingUser: suspend () -> Boolean): Boolean {
        if (store.isRestartRequested()) return true
        if (store.isCompleted()) return false
        if (isExistingUser()) {
            store.markCompleted()
            return false
        }
        return true
    }
}
