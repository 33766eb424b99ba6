package app.brarolor.android.moderation

import kotlinx.coroutines.flow.StateFlow

/**
 * The moderation engine: mandates, reports and case purges. Its members come with the moderation
 * part; until then the app runs without moderation (`AppDependencies.moderation` is null).
 */
class ModerationRepository(
    /** Changes whenever the stored moderation records do. */
    val snapshots: StateFlow<*>,
    /** Asks where the active identity's moderation consent stands. */
    val identityConsent: suspend () -> IdentityConsentState,
) {
    /** Where the active identity's moderation consent stands. */
    sealed interface IdentityConsentState {
        /** Registered with a moderation authority. */
        data object Registered : IdentityConsentState

        /** No consent given. */
        data object None : IdentityConsentState
    }
}
