package app.brarolor.android

import androidx.compose.runtime.ProduceStateScope
import app.brarolor.android.moderation.ModerationRepository

/** Publishes where the active identity's moderation consent stands. */
internal suspend fun ProduceStateScope<ModerationRepository.IdentityConsentState?>.fetchIdentityConsent(
    moderation: ModerationUiDependencies,
) {
    value = moderation.repository.identityConsent()
}
