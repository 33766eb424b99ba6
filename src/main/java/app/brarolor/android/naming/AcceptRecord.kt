package app.brarolor.android.naming

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/** Accept an offered record, show the resulting name and clear the pending offer. */
internal suspend fun acceptRecord(
    controller: NamingController,
    owner: String,
    record: JsonObject,
    current: MutableState<BsnNamingClient.Name?>,
    offer: MutableState<JsonObject?>,
) {
    val holder = controller.holder(owner)
    current.value = controller.client.accept(record, holder.subject, holder.sign)
    // Cleared only after accept returns; if it throws, the offer stays pending.
    offer.value = null
}
