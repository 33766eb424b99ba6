package app.brarolor.android.moderation

/** A moderation case open against the user, named by its id. */
data class CaseNotice(val caseId: String)
