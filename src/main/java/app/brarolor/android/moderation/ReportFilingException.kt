/*
 * Sealed hierarchy of report-filing failures; each case is its own subclass, so callers can tell
 * them apart by type.
 */
package app.brarolor.android.moderation

sealed class ReportFilingException(message: String) : Exception(message) {
    class ReportingUnavailable : ReportFilingException("reporting requires an active registered mandate")
    class AuthorityUnavailable : ReportFilingException("the authority is not in the directory right now")
    /**
     * The only case with a field; reportId is also interpolated into the message.
     */
    class AlreadyFiled(val reportId: String) :
        ReportFilingException("report $reportId is already on file")
    class ClassOutsideMandate : ReportFilingException("class is outside the consented mandate")
    class AuthenticityUnverified : ReportFilingException("evidence does not verify against the accused's key")
}
