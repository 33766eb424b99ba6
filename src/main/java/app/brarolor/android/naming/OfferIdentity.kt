package app.brarolor.android.naming

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/**
 * Offer a record for [account], signed by the owner's holder, and keep the returned offer.
 */
internal suspend fun offerIdentity(
    controller: NamingController,
    owner: String,
    account: MutableState<String>,
    offer: MutableState<JsonObject?>,
) {
    // The record is signed by this owner's holder; if the call throws, the previous offer stays.
    val holder = controller.holder(owner)
    offer.value = controller.client.offer(account.value, holder.subject, holder.sign)
}
