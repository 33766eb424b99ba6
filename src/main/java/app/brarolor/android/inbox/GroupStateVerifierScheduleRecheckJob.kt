package app.brarolor.android.inbox

import kotlinx.coroutines.delay

/**
 * Waits five seconds, then re-runs verification of the parked invitation
 * if a re-verify callback is set.
 */
internal suspend fun GroupStateVerifier.scheduleRecheckAfterDelay(parked: GroupStateVerifier.LocalDeferral) {
    // Cancelling the caller during this wait skips the recheck entirely.
    delay(5_000L)
    // With no callback set, nothing is re-verified.
    reverify?.invoke(parked.invitation, parked.ownerIdentityId, parked.senderEd25519PublicKey)
}
