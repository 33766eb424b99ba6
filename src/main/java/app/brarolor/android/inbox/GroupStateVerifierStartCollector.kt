package app.brarolor.android.inbox

import app.brarolor.android.group.ChatGroup
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the current groups and resolves pending verifications against
 * the set of their ids.
 */
internal class GroupStateVerifierStartCollector(private val verifier: GroupStateVerifier) : FlowCollector<List<ChatGroup>> {
    override suspend fun emit(value: List<ChatGroup>) {
        // Duplicate ids collapse but first-seen order is kept, e.g. [a, b, a] gives {a, b}; an
        // empty list gives an empty set.
        val heldGroupIds = value.mapTo(LinkedHashSet<String>()) { it.id }
        verifier.resolve(heldGroupIds)
    }
}
