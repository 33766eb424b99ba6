package app.brarolor.android.push

/** The device-integrity evidence sent with a push registration. */
sealed interface PushAttestationToken {
    /** Evidence from the integrity service, bound to the registration's hash. */
    data class Token(val value: String) : PushAttestationToken

    /** The integrity service asks to be called later. */
    data object Throttled : PushAttestationToken

    /** This device has no integrity service; the registration goes without evidence. */
    data object Unsupported : PushAttestationToken
}
