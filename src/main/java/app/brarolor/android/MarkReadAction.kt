package app.brarolor.android

import app.brarolor.android.group.GroupRepository
import app.brarolor.android.identity.IdentityRepository

/**
 * Routes a read-pointer update to [GroupRepository.markRead].
 * Reads the active identity ownerId from [IdentityRepository]
 * inside the lambda. No-op (silently) if there is no current identity.
 */
internal fun markReadAction(
    identityRepository: IdentityRepository,
    groupRepository: GroupRepository,
): suspend (groupId: String, upToMillis: Long) -> Unit = { gid, ms ->
    identityRepository.currentIdentityId.value?.value?.let { ownerId ->
        groupRepository.markRead(gid, ownerId, ms)
    }
}
