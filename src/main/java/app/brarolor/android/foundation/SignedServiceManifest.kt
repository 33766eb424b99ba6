package app.brarolor.android.foundation

import java.time.Instant

/**
 * A service's manifest as its operator signed it: the component and seat it fills, the operator's
 * key, its expiry and offers; [rawBytes] are the bytes as served, from which the seat's own fields
 * are read.
 */
class SignedServiceManifest(
    val componentId: String,
    val seat: String,
    val operatorKey: String,
    val validUntil: Instant?,
    val offers: List<ServiceOffer>,
    val rawBytes: ByteArray,
) {
    override fun equals(other: Any?): Boolean = other is SignedServiceManifest && rawBytes.contentEquals(other.rawBytes)

    override fun hashCode(): Int = rawBytes.contentHashCode()
}
