package app.brarolor.android.moderation

/**
 * The authority rejected a request with an HTTP status, an optional
 * machine-readable code and a message.
 */
class AuthorityRejectedException(
    val statusCode: Int,
    val rawCode: String?,
    override val message: String,
) : Exception(message) {

    /**
     * `true` when retrying will not help: any 4xx except 408
     * (Request Timeout) and 429 (Rate Limited), which are treated
     * as transient.
     */
    val isDeterministic: Boolean
        get() = statusCode in 400..499 && statusCode != 408 && statusCode != 429
}
