/*
 * Lists the reasons a check is required; kotlinx serialization encodes each one under its
 * camelCase SerialName, not its Kotlin constant name.
 */
package app.brarolor.android.moderation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Why a check is required. */
@Serializable
enum class CheckRequiredReason {
    /**
     * Changing a SerialName changes the encoded form, so values encoded under the old name would
     * no longer decode.
     */
    @SerialName("tokenInvalid") TOKEN_INVALID,
    @SerialName("attestationUnavailable") ATTESTATION_UNAVAILABLE,
    @SerialName("reidentificationRequired") REIDENTIFICATION_REQUIRED,
    @SerialName("offlineGraceExpired") OFFLINE_GRACE_EXPIRED,
    @SerialName("neverChecked") NEVER_CHECKED,
    @SerialName("clockRollback") CLOCK_ROLLBACK,
    @SerialName("backendRefused") BACKEND_REFUSED,
    @SerialName("enrollmentLost") ENROLLMENT_LOST,
}
