package app.brarolor.android

import app.brarolor.android.identity.IdentityId
import app.brarolor.android.naming.NamingController

/**
 * Removes the naming record of [identityId] through [namingController].
 */
internal suspend fun removeNaming(
    identityId: IdentityId,
    namingController: NamingController,
) {
    // Removal goes through the controller; nothing here touches storage directly.
    namingController.remove(identityId.value)
}
