package app.brarolor.android

import app.brarolor.android.group.IntroKeyStore
import app.brarolor.android.group.IntroRequestStore

/**
 * Reconciles the request store's tombstones against the live intro
 * public keys (hex) held by the `IntroKeyStore`.
 */
suspend fun reconcileIntroTombstones(
    introRequestStore: IntroRequestStore,
    introKeyStore: IntroKeyStore,
) {
    // Uses one snapshot of live keys; later key changes need another call.
    introRequestStore.reconcileTombstones(introKeyStore.allLivePublicKeysHex())
}
