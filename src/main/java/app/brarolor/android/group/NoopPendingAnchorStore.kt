package app.brarolor.android.group

/** Store that drops everything and never has pending anchors. */
object NoopPendingAnchorStore : PendingAnchorStore {
    override suspend fun record(anchor: PendingAnchor) {}
    /**
     * Always empty, because record keeps nothing and clear has nothing to remove.
     */
    override suspend fun pending(groupId: ByteArray, ownerIdentityId: String): List<PendingAnchor> =
        emptyList()

    override suspend fun clear(groupId: ByteArray, ownerIdentityId: String, throughEpoch: ULong) {}
}
