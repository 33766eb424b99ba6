/*
 * Serializable record of one component selection: seat type, component, provider, manifest hash,
 * optional offer id, selectedAt string.
 */
package app.brarolor.android.discovery

import kotlinx.serialization.Serializable

@Serializable
data class ModuleSelection(
    val seatType: String,
    val componentId: String,
    val providerId: String,
    val manifestHash: String,
    val offerId: String? = null,
    val selectedAt: String,
)
