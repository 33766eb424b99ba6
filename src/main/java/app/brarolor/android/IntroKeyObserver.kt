package app.brarolor.android

import app.brarolor.android.group.IntroKeyRetirementTracker
import app.brarolor.android.group.IntroKeyStore
import app.brarolor.android.group.IntroRequestStore

/**
 * Wires an `IntroKeyStore` ↔ `IntroRequestStore` closure: every change
 * to the intro key entries lets the request store prune tombstones of
 * retired keys.
 *
 * Suspends indefinitely (collects the `entriesFlow`); the caller
 * decides the coroutine scope and lifetime.
 */
suspend fun observeIntroKeys(
    introKeyStore: IntroKeyStore,
    introRequestStore: IntroRequestStore,
) {
    // Created once, outside collect, so every emission shares this one tracker.
    val retirement = IntroKeyRetirementTracker()
    // Returns only when entriesFlow completes or the caller cancels.
    introKeyStore.entriesFlow.collect(
        IntroKeyTombstonePruner(introRequestStore, retirement),
    )
}
