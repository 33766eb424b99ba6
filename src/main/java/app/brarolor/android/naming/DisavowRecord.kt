package app.brarolor.android.naming

import androidx.compose.runtime.MutableState

/**
 * Disavow the record of [name], then drop the local snapshot.
 */
internal suspend fun disavowRecord(
    controller: NamingController,
    owner: String,
    name: BsnNamingClient.Name,
    current: MutableState<BsnNamingClient.Name?>,
) {
    val holder = controller.holder(owner)
    controller.client.disavow(name.record, holder.subject, holder.sign)
    // Dropped only after disavow returns; if it throws, the snapshot stays shown.
    current.value = null
}
