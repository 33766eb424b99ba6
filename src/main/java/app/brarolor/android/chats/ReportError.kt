package app.brarolor.android.chats

/** Why a report can't be made or was not filed. */
sealed interface ReportError {
    data object MandateRequired : ReportError
    data object NoValidProof : ReportError
    data object AuthorityUnavailable : ReportError
    data object Delivery : ReportError
    data object NoReportableClasses : ReportError
    data object Transient : ReportError

    /** The authority refused the report, saying [message]. */
    data class Rejected(val message: String) : ReportError
}
