/*
 * Holds an id set and passes it whole to PendingChatStore.deleteForIds on invocation.
 */
package app.brarolor.android.inbox

internal class DeleteForIdsWrite(
    private val ids: Set<String>,
) : suspend (PendingChatStore) -> Unit {
    override suspend fun invoke(store: PendingChatStore) {
        store.deleteForIds(ids)
    }
}
