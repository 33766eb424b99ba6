/*
 * Each time a list of chat groups is emitted, this collector reconciles the view model's waiting
 * ids and materialized map, then passes every emitted group's id and owner to the repository. It
 * reads and rewrites shared view model state in place, so the order of steps matters: filter,
 * widen, materialize, prune, then report.
 */
package app.brarolor.android.inbox

import app.brarolor.android.group.ChatGroup
import kotlinx.coroutines.flow.FlowCollector

/** Flow sink that reconciles pending chat state with the emitted chat groups. */
internal class PendingChatsCollector(private val viewModel: PendingChatsViewModel) : FlowCollector<List<ChatGroup>> {
  override suspend fun emit(value: List<ChatGroup>) {
    val observedGroups = value.associate { "${it.id}:${it.ownerIdentityId}" to it.id }
    val activeIdentity = viewModel.currentIdentityId()
    // Keep only waiting ids that belong to the active identity.
    viewModel.observedWaitingIds = if (activeIdentity == null) {
      emptySet()
    } else {
      viewModel.observedWaitingIds.filterTo(LinkedHashSet()) { it.endsWith(":${activeIdentity.value}") }
    }

    // Gathers ids from repository chats owned by the active identity, verification snapshots keyed
    // as group hex and owner value, and current rows.
    val observedWaitingRowIds = buildSet {
      viewModel.repository.currentChats()
        .filter { activeIdentity != null && it.ownerIdentityId == activeIdentity }
        .forEach { add(it.id) }
      viewModel.verificationStore.snapshots.value.forEach { add("${it.groupIdHex}:${it.ownerIdentityId.value}") }
      viewModel._rows.value.forEach { add(it.id) }
    }
    viewModel.observedWaitingIds = viewModel.observedWaitingIds + observedWaitingRowIds

    // Entries for groups no longer emitted drop out, and an emitted group is added only when its
    // id and owner key is waiting.
    viewModel._materialized.value = viewModel._materialized.value.filterKeys { it in observedGroups} + observedGroups.filterKeys { it in (viewModel.observedWaitingIds) }
    // Keys just materialized leave the waiting set.
    viewModel.observedWaitingIds = (viewModel.observedWaitingIds).filterNot { it in (observedGroups.keys) }.toSet()

    viewModel.repository.consumeForMaterialized(
      value.map { group -> group.id to group.owner },
    )
  }
}
