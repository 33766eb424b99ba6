/*
 * Storage contract for pending anchors per group and owner, with cumulative clearing up to an
 * epoch.
 */
package app.brarolor.android.group

interface PendingAnchorStore {
    suspend fun pending(groupId: ByteArray, ownerIdentityId: String): List<PendingAnchor>
    suspend fun record(anchor: PendingAnchor)
    suspend fun clear(groupId: ByteArray, ownerIdentityId: String, throughEpoch: ULong)
}
