package app.brarolor.android.moderation

/**
 * Authority-side refusal to register a canonicalID.
 *
 * Kept distinct from the generic [AuthorityRejectedException].
 */
class AuthorityRegistrationRefusedException(
    override val message: String,
) : Exception(message)
