/*
 * Turns each emitted list of identity summaries into (id, inbox id) pairs and forwards that list
 * downstream as one emission; IdentityInboxFlow collects its source through this.
 */
package app.brarolor.android

import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.identity.IdentitySummary
import app.brarolor.android.transport.TransportInboxId
import kotlin.Pair
import kotlinx.coroutines.flow.FlowCollector

// Map every `IdentitySummary` to the `(id, TransportInboxId)` form the inbox transport needs.
internal class IdentityInboxPairCollector(
    private val collector: FlowCollector<List<Pair<IdentityId, TransportInboxId>>>,
) : FlowCollector<List<IdentitySummary>> {
    override suspend fun emit(value: List<IdentitySummary>) {
        // Keeps input order and size; an empty list is still emitted as empty.
        val pairs = value.map { summary ->
            summary.id to TransportInboxId(IdentityRepository.inboxTag(summary.inboxPublicKey))
        }
        collector.emit(pairs)
    }
}
