package app.brarolor.android

import app.brarolor.android.group.GroupRepository

/**
 * Reloads the group repository from its persisted state.
 */
internal suspend fun reloadGroups(
    groupRepository: GroupRepository,
) {
    // Any exception from reload is not caught here and reaches the caller.
    groupRepository.reload()
}
