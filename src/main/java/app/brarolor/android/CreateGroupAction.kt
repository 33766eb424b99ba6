package app.brarolor.android

import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.group.ChatGroup
import app.brarolor.android.group.CreateGroupInteractor
import app.brarolor.android.group.CreateGroupProgress

/**
 * Closes over [CreateGroupInteractor] and exposes its create-group call
 * as a function value.
 *
 * The 6-arg lambda signature mirrors [CreateGroupInteractor.create]:
 * name, invitationMessage, invitees, groupType, avatar bytes,
 * progress callback.
 */
internal fun createGroupAction(
    interactor: CreateGroupInteractor,
): suspend (
    name: String,
    invitationMessage: String,
    invitees: List<ByteArray>,
    groupType: SepGroupType,
    avatarBytes: ByteArray?,
    onProgress: (CreateGroupProgress) -> Unit,
) -> ChatGroup = { name, invitationMessage, invitees, groupType, avatarBytes, onProgress ->
    interactor.create(
        name = name,
        invitationMessage = invitationMessage,
        invitees = invitees,
        groupType = groupType,
        avatarBytes = avatarBytes,
        onProgress = onProgress,
    )
}
