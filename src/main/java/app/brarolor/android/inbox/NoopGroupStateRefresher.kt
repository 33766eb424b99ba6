/*
 * Implements GroupStateRefreshing with bodies that return Unit at once, so invitations and refresh
 * requests are accepted and dropped without storing, sending or checking anything.
 */
package app.brarolor.android.inbox

import app.brarolor.android.group.GroupInvitationPayload
import app.brarolor.android.group.GroupStateRefreshRequest
import app.brarolor.android.identity.IdentityId

class NoopGroupStateRefresher : GroupStateRefreshing {
    override suspend fun deferVerification(
        invitation: GroupInvitationPayload,
        ownerIdentityId: IdentityId,
    ) = Unit

    override suspend fun deferLocally(
        invitation: GroupInvitationPayload,
        ownerIdentityId: IdentityId,
        senderEd25519PublicKey: ByteArray,
        status: PendingGroupVerification.Status,
    ) = Unit

    /**
     * The request and requester key are ignored, so no refresh reply is produced.
     */
    override suspend fun handleRefreshRequest(
        request: GroupStateRefreshRequest,
        ownerIdentityId: IdentityId,
        requesterEd25519: ByteArray,
    ) = Unit
}
