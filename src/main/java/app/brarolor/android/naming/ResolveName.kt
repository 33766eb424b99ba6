/*
 * Resolves the subject of the owner's holder through the controller's client and stores the result
 * in current, which may be null.
 */
package app.brarolor.android.naming

import androidx.compose.runtime.MutableState

/** Look up the owner's current name. */
internal suspend fun resolveName(
    controller: NamingController,
    owner: String,
    current: MutableState<BsnNamingClient.Name?>,
) {
    val holder = controller.holder(owner)
    current.value = controller.client.resolve(holder.subject)
}
