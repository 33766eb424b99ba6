package app.brarolor.android

import android.util.Log

import app.brarolor.android.moderation.GateCheckRepository
import app.brarolor.android.moderation.KnownAuthoritiesFetcher
import app.brarolor.android.moderation.ModerationRepository
import app.brarolor.android.moderation.ui.ModerationGateFlow

// Starts moderation, the gate check, the gate flow, then retries a pending
// mandate registration. Each step is best-effort and isolated by
// runCatching so one throw doesn't break the rest.
suspend fun startModeration(
    moderationRepository: ModerationRepository,
    gateCheckRepository: GateCheckRepository,
    moderationGateFlow: ModerationGateFlow,
    authoritiesFetcher: KnownAuthoritiesFetcher,
) {
    // Start the moderation engine first.
    runCatching { moderationRepository.start() }
        .onFailure { Log.e("OnymApplication", "moderation start", it) }

    // Start the gate check; a failure is logged and otherwise ignored.
    runCatching { gateCheckRepository.start() }
        .onFailure { Log.e("OnymApplication", "gate start", it) }

    // Install the gate flow's subscription.
    runCatching { moderationGateFlow.start() }
        .onFailure { Log.e("OnymApplication", "gate flow start", it) }

    // Mandate-registration retry. Fetch the authorities, find the record's
    // authority by componentId, register. Best-effort.
    runCatching {
        // With no pending record the lambda returns early, so the directory is never fetched.
        val record = moderationRepository.pendingRegistration() ?: return@runCatching
        // An authority missing from the directory skips registration quietly; nothing is logged,
        // since no exception is thrown.
        val listing = authoritiesFetcher.fetchLatest()
            .firstOrNull { it.componentId == record.mandate.authority }
            ?: return@runCatching
        // A throw here is only logged, like the steps above, and never reaches the caller.
        moderationRepository.registerPending(listing)
    }.onFailure { Log.e("OnymApplication", "mandate registration retry", it) }
}
