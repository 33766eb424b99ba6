package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

/**
 * Persisted record of a mandate the user has issued. `manifestBytesBase64`
 * holds the signed manifest bytes; `authorityName` is the moderator's
 * display name.
 *
 * `authorityRegistered` defaults to false and `registrationRefusal` to
 * null when absent from stored data.
 */
@Serializable
data class MandateRecord(
    val mandate: ModerationMandate,
    val manifestBytesBase64: String,
    val authorityName: String,
    val countersigned: Boolean,
    val authorityRegistered: Boolean = false,
    val isActive: Boolean,
    val createdAt: String,
    val registrationRefusal: String? = null,
)

/** The signed manifest this mandate consented to, as decoded. */
fun MandateRecord.manifest(): AuthorityManifest =
    ModerationJson.json.decodeFromString(AuthorityManifest.serializer(), java.util.Base64.getDecoder().decode(manifestBytesBase64).decodeToString())
