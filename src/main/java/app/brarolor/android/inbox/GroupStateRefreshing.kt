package app.brarolor.android.inbox

import app.brarolor.android.group.GroupInvitationPayload
import app.brarolor.android.group.GroupStateRefreshRequest
import app.brarolor.android.identity.IdentityId

/**
 * Surface for deferring group invitation verification and answering
 * group state refresh requests.
 */
interface GroupStateRefreshing {
    /**
     * Defers verification of [invitation] for the identity [ownerIdentityId].
     */
    suspend fun deferVerification(invitation: GroupInvitationPayload, ownerIdentityId: IdentityId)

    /**
     * Records a verification [status] that was decided locally for [invitation].
     */
    suspend fun deferLocally(
        invitation: GroupInvitationPayload,
        ownerIdentityId: IdentityId,
        senderEd25519PublicKey: ByteArray,
        status: PendingGroupVerification.Status,
    )

    /**
     * Handles an inbound refresh request sent by [requesterEd25519].
     */
    suspend fun handleRefreshRequest(
        request: GroupStateRefreshRequest,
        ownerIdentityId: IdentityId,
        requesterEd25519: ByteArray,
    )
}
