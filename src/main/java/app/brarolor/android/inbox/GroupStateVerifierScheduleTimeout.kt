package app.brarolor.android.inbox

import kotlinx.coroutines.delay

/**
 * After the refresh timeout, marks the group unreachable if it is still
 * being verified.
 */
internal suspend fun GroupStateVerifier.scheduleTimeout(groupIdHex: String) {
    // Cancelling this coroutine before the timeout prevents the unreachable mark.
    delay(refreshTimeoutMillis)
    markUnreachableIfStillVerifying(groupIdHex)
}
