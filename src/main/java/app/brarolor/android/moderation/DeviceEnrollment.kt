/*
 * Carries the device binding that the backend returns from enrollDevice.
 */
package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

@Serializable
data class DeviceEnrollment(
    val deviceBinding: String,
)
