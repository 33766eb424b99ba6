package app.brarolor.android.moderation

/** What a [DeviceAttestationProvider] answers. */
sealed interface AttestationToken {
    /** Evidence from the device-integrity service. */
    data class Token(val value: String) : AttestationToken

    /** The service asks to be called later. */
    data object Throttled : AttestationToken

    /** The device has no integrity service. */
    data object Unsupported : AttestationToken
}
