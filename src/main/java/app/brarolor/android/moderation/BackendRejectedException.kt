package app.brarolor.android.moderation

/**
 * The backend rejected a request with an HTTP status, an optional
 * machine-readable code and a message.
 */
class BackendRejectedException(
    val statusCode: Int,
    val rawCode: String?,
    override val message: String,
) : Exception(message)
