package app.brarolor.android.inbox

import app.brarolor.android.group.GroupInvitationPayload
import app.brarolor.android.group.GroupStateRefreshRequest

/**
 * Every method returns at once, so invitations and refresh requests passed here are dropped
 * without storing or replying.
 */
class NoopGroupStateRefresher : GroupStateRefreshing {
    override suspend fun deferVerification(
        invitation: GroupInvitationPayload,
        ownerIdentityId: String,
    ) = Unit

    override suspend fun deferLocally(
        invitation: GroupInvitationPayload,
        ownerIdentityId: String,
        senderEd25519PublicKey: ByteArray,
        status: PendingGroupVerification.Status,
    ) = Unit

    override suspend fun handleRefreshRequest(
        request: GroupStateRefreshRequest,
        ownerIdentityId: String,
        requesterEd25519: ByteArray,
    ) = Unit
}
