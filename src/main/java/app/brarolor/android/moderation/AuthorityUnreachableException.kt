package app.brarolor.android.moderation

import java.io.IOException

/**
 * Transport-layer failure: connection refused, DNS fail, timeout, etc.
 */
class AuthorityUnreachableException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
