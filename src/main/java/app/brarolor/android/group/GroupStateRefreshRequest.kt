package app.brarolor.android.group

import kotlinx.serialization.Serializable

/** A member's request for a group's current state, answered with a [GroupInvitationPayload]. */
@Serializable
class GroupStateRefreshRequest(val groupId: ByteArray, val knownEpoch: ULong)
