package app.brarolor.android.moderation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Authority manifest for one component and seat; `operatorKey` is written
 * under the serial name `operator`.
 */
@Serializable
public data class AuthorityManifest(
    val version: Int = 1,
    val componentId: String,
    val seat: String = "moderation",
    @SerialName("operator") val operatorKey: String,
    val moderationProfileId: String = "",
    val violationClasses: List<ViolationClass> = emptyList(),
    val newHolderAppeal: String? = null,
    val appellate: String? = null,
    val validUntil: String,
) {
    /** First violation class whose `classId` equals [id], or null. */
    public fun violationClass(id: String): ViolationClass? = violationClasses.find { it.classId == id }
}
