/*
 * Reloads the repositories one after the other; the message reload starts only after the group
 * reload returns.
 */
package app.brarolor.android

import app.brarolor.android.chats.MessageRepository
import app.brarolor.android.group.GroupRepository

/**
 * Reloads the group repository, then the message repository.
 */
internal class ComposeBackupVendorsReload(
    private val groupRepository: GroupRepository,
    private val messageRepository: MessageRepository,
) {
    suspend operator fun invoke() {
        // If this throws, the message reload is skipped.
        groupRepository.reload()
        messageRepository.reload()
    }
}
