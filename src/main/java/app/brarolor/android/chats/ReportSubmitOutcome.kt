package app.brarolor.android.chats

/** What submitting a report gave. */
sealed interface ReportSubmitOutcome {
    data object Filed : ReportSubmitOutcome

    /** The message was reported before. */
    data object AlreadyFiled : ReportSubmitOutcome

    data class Failed(val error: ReportError) : ReportSubmitOutcome
}
