package app.brarolor.android

import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentitySummary
import app.brarolor.android.transport.TransportInboxId
import kotlin.Pair
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Project the identity summaries down to the `(id, inboxTag)` pairs the inbox transport needs.
internal class IdentityInboxFlow(
    private val flow: Flow<List<IdentitySummary>>,
) : Flow<List<Pair<IdentityId, TransportInboxId>>> {
    /**
     * Each collect() collects the upstream flow again with its own mapping collector, so every
     * collector gets its own mapped lists.
     */
    override suspend fun collect(collector: FlowCollector<List<Pair<IdentityId, TransportInboxId>>>) {
        flow.collect(IdentityInboxPairCollector(collector))
    }
}
