package app.brarolor.android

import app.brarolor.android.inbox.GroupStateVerifier

/** Retry group state verification for a pending chat. */
suspend fun pendingChatsRetry(
    groupStateVerifier: GroupStateVerifier,
    groupIdHex: String,
) {
    // Passes the hex id straight to the verifier's retry.
    groupStateVerifier.retry(groupIdHex)
}
