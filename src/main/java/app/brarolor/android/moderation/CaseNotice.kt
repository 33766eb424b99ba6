package app.brarolor.android.moderation

import kotlinx.serialization.Serializable

/** A moderation case open against the user, named by its id, for a report of class [classId]. */
@Serializable
data class CaseNotice(val caseId: String, val classId: String = "")
