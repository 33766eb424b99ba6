package app.brarolor.android.foundation

import java.time.Instant

/**
 * The minimal record a feature layer needs to admit (or gate) its own user-facing calls.
 *
 * @property offerId The offer this entitlement was granted under.
 * @property componentId The component inside that offer that grants access.
 * @property expiresAt Optional hard expiry; null means no enforced expiry.
 */
data class ServiceEntitlement(
    val offerId: String,
    val componentId: String,
    val expiresAt: Instant? = null,
)
