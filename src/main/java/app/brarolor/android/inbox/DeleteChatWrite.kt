/*
 * Captures an id and hands it to PendingChatStore.delete on invocation.
 */
package app.brarolor.android.inbox

internal class DeleteChatWrite(
    private val id: String,
) : suspend (PendingChatStore) -> Unit {
    override suspend fun invoke(store: PendingChatStore) {
        store.delete(id)
    }
}
