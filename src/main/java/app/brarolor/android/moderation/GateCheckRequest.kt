package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

/** Asks the enforcement backend whether [release] (the app's version) may run, at [checkedAt]. */
@Serializable
data class GateCheckRequest(val release: String, val checkedAt: String)
