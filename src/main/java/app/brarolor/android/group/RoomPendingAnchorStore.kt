package app.brarolor.android.group

/** [PendingAnchorStore] over the Room pending-anchors table. */
class RoomPendingAnchorStore(private val dao: PendingAnchorDao) : PendingAnchorStore {
    override suspend fun pending(groupId: ByteArray, ownerIdentityId: String): List<PendingAnchor> =
        dao.pending(groupId.toHexLower(), ownerIdentityId).map {
            PendingAnchor(groupId, it.ownerIdentityId, it.epochOld.toULong(), it.joinerPublicKey, it.joinerLeafHash, it.saltNew, it.createdAtMillis)
        }

    override suspend fun record(anchor: PendingAnchor) = dao.insert(
        PersistedPendingAnchor(
            anchor.groupId.toHexLower(), anchor.ownerIdentityId, anchor.epochOld.toLong(), anchor.joinerPublicKey,
            anchor.joinerLeafHash, anchor.saltNew, anchor.createdAtMillis,
        ),
    )

    /** Drops the anchors built on epochs up to [throughEpoch]: the members moved past them. */
    override suspend fun clear(groupId: ByteArray, ownerIdentityId: String, throughEpoch: ULong) =
        dao.clearThrough(groupId.toHexLower(), ownerIdentityId, throughEpoch.toLong())
}
