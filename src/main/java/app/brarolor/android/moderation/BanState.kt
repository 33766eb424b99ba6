package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

/** Why this release is banned: the verdict [verdictRef], its [reasoning], until [expiresAt] (null: for good). */
@Serializable
data class BanState(val reasoning: String, val verdictRef: String, val expiresAt: String? = null)
