/*
 * Captures six offer fields at construction, and invoking the object with a PendingChatStore
 * passes them to refreshOffer, so building the write and applying it are separate steps.
 */
package app.brarolor.android.inbox

import java.time.Instant

internal class RefreshOfferWrite(
    private val id: String,
    private val introPublicKey: ByteArray,
    private val groupName: String,
    private val inviterAlias: String,
    private val invitationMessage: String,
    private val receivedAt: Instant,
) : suspend (PendingChatStore) -> Unit {
    override suspend fun invoke(store: PendingChatStore) {
        // Named arguments keep the four same-typed String fields from being swapped.
        store.refreshOffer(
            id = id,
            introPublicKey = introPublicKey,
            groupName = groupName,
            inviterAlias = inviterAlias,
            invitationMessage = invitationMessage,
            receivedAt = receivedAt,
        )
    }
}
