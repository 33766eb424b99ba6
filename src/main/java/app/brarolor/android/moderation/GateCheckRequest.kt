package app.brarolor.android.moderation

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Asks the enforcement backend whether [release] (the app's version) may run, at [checkedAt], and
 * which cases are open against [users] (the key references of this device's mandates).
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class GateCheckRequest(val release: String, val checkedAt: String, @EncodeDefault val users: List<String> = emptyList())
