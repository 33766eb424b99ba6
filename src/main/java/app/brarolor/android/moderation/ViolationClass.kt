package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

/** A class of violation an authority takes reports for, named by [classId] (`hate-speech`). */
@Serializable
data class ViolationClass(val classId: String)
