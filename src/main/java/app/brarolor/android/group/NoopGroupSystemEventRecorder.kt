/*
 * Implements the group event recorder contract with a member-joined handler that has an empty
 * body, so calls do nothing and return at once.
 */
package app.brarolor.android.group

import app.brarolor.android.chain.SepGroupType

/**
 * Recorder that drops everything.
 */
object NoopGroupSystemEventRecorder : GroupSystemEventRecording {
    override suspend fun recordMemberJoined(
        groupId: String,
        ownerIdentityId: String,
        groupType: SepGroupType,
        joinerBlsPubkeyHex: String,
        alias: String?,
        atMillis: Long,
    ) {}
}
