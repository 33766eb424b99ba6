/*
 * Holds an owner identity id and passes it to PendingChatStore.deleteOwner when the write is
 * invoked.
 */
package app.brarolor.android.inbox

internal class DeleteOwnerWrite(
    private val ownerIdentityId: String,
) : suspend (PendingChatStore) -> Unit {
    override suspend fun invoke(store: PendingChatStore) {
        store.deleteOwner(ownerIdentityId)
    }
}
