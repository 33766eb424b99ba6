package app.brarolor.android

import app.brarolor.android.moderation.KnownAuthoritiesFetcher
import app.brarolor.android.moderation.ModerationRepository
import app.brarolor.android.strings.R

import java.util.concurrent.CancellationException

// Resolves the pending record's authority from the latest directory, then
// retries the registration. Returns the human-readable message to surface
// inline, or null when there is no pending record / registration completed.
suspend fun mandateRegistrationRetry(
    moderationRepository: ModerationRepository,
    authoritiesFetcher: KnownAuthoritiesFetcher,
    application: OnymApplication,
): String? {
    return try {
        val pending = moderationRepository.pendingRegistration() ?: return null
        val target = pending.mandate.authority
        // A missing authority yields an unlocalized text naming the id, unlike the localized
        // still-pending message.
        val listing = authoritiesFetcher.fetchLatest()
            .firstOrNull { it.componentId == target }
            ?: return "the directory no longer lists $target"
        moderationRepository.registerPending(listing)
        // Re-check the record: still present means the registration is
        // still pending; null means success.
        val retained = moderationRepository.pendingRegistration()
        if (retained != null) {
            application.getString(R.string.moderation_settings_registration_still_pending)
        } else {
            null
        }
    } catch (ce: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming an inline message.
        throw ce
    } catch (t: Exception) {
        // A throw without a message falls back to this fixed text.
        t.message ?: "registration retry failed"
    }
}
