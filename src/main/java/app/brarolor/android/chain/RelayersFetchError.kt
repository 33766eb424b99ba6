package app.brarolor.android.chain

/** Why the known relayers could not be fetched. */
sealed class RelayersFetchError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class BadStatus(val code: Int) : RelayersFetchError("HTTP $code")

    class MalformedDocument(cause: Throwable) : RelayersFetchError("malformed relayers document", cause)
}
