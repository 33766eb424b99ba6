/*
 * Declares a suspending hook that records a member-joined system event for a group, with a
 * nullable alias and a timestamp.
 */
package app.brarolor.android.group

import app.brarolor.android.chain.SepGroupType

interface GroupSystemEventRecording {
    suspend fun recordMemberJoined(
        groupId: String,
        ownerIdentityId: String,
        groupType: SepGroupType,
        joinerBlsPubkeyHex: String,
        alias: String?,
        atMillis: Long,
    )
}
