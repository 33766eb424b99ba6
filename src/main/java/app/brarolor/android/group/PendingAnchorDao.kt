package app.brarolor.android.group

interface PendingAnchorDao {
    suspend fun pending(groupIdHex: String, ownerIdentityId: String): List<PersistedPendingAnchor>

    suspend fun insert(row: PersistedPendingAnchor)

    /**
     * throughEpoch is a signed Long here, unlike the ULong epochs in PendingAnchorStore.
     */
    suspend fun clearThrough(groupIdHex: String, ownerIdentityId: String, throughEpoch: Long)
}
