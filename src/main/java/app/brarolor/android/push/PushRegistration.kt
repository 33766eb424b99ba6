package app.brarolor.android.push

import kotlinx.serialization.Serializable

/**
 * What the push gateway is asked to hold for this device: its push [token], the [subscriptions]
 * to watch for it, and the device-integrity [attestation] when the device has one.
 */
@Serializable
data class PushRegistration(
    val token: String,
    val subscriptions: List<PushSubscription>,
    val attestation: String? = null,
)
