/*
 * Builds the active identity's chat list with unread counts, and the member rows of one of its
 * groups. The chat list is recomputed whenever the active identity, the group snapshots or the
 * message store changes. The member rows are built on demand from the current values of the same
 * repositories.
 */
package app.brarolor.android.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brarolor.android.group.GroupRepository
import app.brarolor.android.group.GroupRulesStanding
import app.brarolor.android.identity.IdentityRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import app.brarolor.android.group.MemberProfile
import app.brarolor.android.group.ChatGroup

/** The active identity's chats with their unread counts, and a group's members. */
class ChatsViewModel(
    private val identityRepository: IdentityRepository,
    private val groupRepository: GroupRepository,
    messageRepository: MessageRepository,
) : ViewModel() {
    /**
     * combine emits once all three flows have a value, then again on any change. The message tick
     * is discarded because it only forces a recount. mapLatest cancels a count still in progress
     * when a newer emission arrives. Eagerly starts collecting when the view model is built, and
     * the flow holds an empty list until the first result.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val chats: StateFlow<List<ChatSummary>> =
        combine(identityRepository.currentIdentityId, groupRepository.snapshots, messageRepository.changes) { owner, groups, _ -> owner to groups }
            .mapLatest { (owner, groups) ->
                groups.filter { it.ownerIdentityId == owner?.value }.map { group ->
                    ChatSummary(group, messageRepository.unreadCount(owner!!, group.id, group.lastReadAtMillis))
                }
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The active identity's group [groupId], if it has one. */
    fun group(groupId: String): ChatGroup? =
        identityRepository.currentIdentityId.value?.let { groupRepository.findForOwner(it, groupId) }

    /**
     * The members of the active identity's group [groupId], the identity itself marked; a member's
     * claimed name in [named] stands in for its alias.
     */
    fun members(groupId: String, named: Map<String, MemberProfile> = emptyMap()): List<MemberRow> {
        // With no active identity, or a group that identity doesn't own, the result is an empty
        // list rather than an error.
        val owner = identityRepository.currentIdentityId.value ?: return emptyList()
        val group = groupRepository.findForOwner(owner, groupId) ?: return emptyList()
        // The identity's key as lowercase hex is compared with each member key below to mark the
        // self row. It is null when the identity is missing from the list, so no row is marked.
        val myBls = identityRepository.identities.value.firstOrNull { it.id == owner }
            ?.let { SendMessageInteractor.toHexLowercase(it.blsPublicKey) }
        // A profile in named replaces the stored one, and a blank alias falls back to senderName.
        // Self sorts first because false precedes true, and the rest sort by alias: self Zed with
        // Bo and Al gives Zed, Al, Bo.
        return group.memberProfiles.map { (bls, profile) ->
            MemberRow(bls, bls.take(8), (named[bls] ?: profile).alias.ifBlank { senderName(bls, emptyMap()) }, bls == myBls, GroupRulesStanding.NO_RULES)
        }.sortedWith(compareBy({ !it.isSelf }, { it.displayAlias }))
    }
}
