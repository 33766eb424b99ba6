/*
 * Holds an id and key bytes, passed in that order to PendingChatStore.refreshReplyKey when
 * invoked.
 */
package app.brarolor.android.inbox

internal class RefreshReplyKeyWrite(
    private val id: String,
    private val introPublicKey: ByteArray,
) : suspend (PendingChatStore) -> Unit {
    override suspend fun invoke(store: PendingChatStore) {
        store.refreshReplyKey(id, introPublicKey)
    }
}
