package app.brarolor.android.moderation

/**
 * Distinct client-side failures of filing an appeal or a new-holder claim.
 */
sealed class AppealFilingException(message: String) : Exception(message) {
    /** The authority is not in the current directory. */
    class AuthorityUnavailable : AppealFilingException("the authority is not in the directory right now")

    /** Appealing requires an active, registered mandate — none present. */
    class AppealsUnavailable : AppealFilingException("appealing requires an active registered mandate")

    /** The authority acknowledged a *different* submission for this case. */
    class AcknowledgedDifferentSubmission(message: String) : AppealFilingException(message)

    /** Refused before anything was filed. */
    class RefusedWithoutFiling(message: String) : AppealFilingException(message)

    /** The statement was rejected as invalid. */
    class StatementInvalid(message: String) : AppealFilingException(message)
}
