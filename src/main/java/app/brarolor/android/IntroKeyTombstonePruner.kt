package app.brarolor.android

import app.brarolor.android.group.IntroKeyEntry
import app.brarolor.android.group.IntroKeyRetirementTracker
import app.brarolor.android.group.IntroRequestStore

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects `IntroKeyStore.entriesFlow` emissions and prunes retired
 * tombstones out of the request store.
 *
 * Each `IntroKeyEntry.introPublicKey` is hex-encoded; the hex set is
 * handed to the retirement tracker, and the store prunes the
 * tombstones for the keys the tracker reports as retired.
 */
internal class IntroKeyTombstonePruner(
    private val introRequestStore: IntroRequestStore,
    private val retirement: IntroKeyRetirementTracker,
) : FlowCollector<List<IntroKeyEntry>> {
    override suspend fun emit(value: List<IntroKeyEntry>) {
        // Masking with 0xFF keeps negative bytes to two lowercase digits, e.g. [0x0A, -1] →
        // "0aff". The set merges duplicate keys.
        val hex = value.mapTo(mutableSetOf()) { entry ->
            entry.introPublicKey.joinToString(separator = "") {
                "%02x".format(it.toInt() and 0xFF)
            }
        }
        // Only the keys the tracker reports for this hex set are pruned.
        introRequestStore.pruneTombstones(retirement.retired(hex))
    }
}
