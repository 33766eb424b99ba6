package app.brarolor.android.moderation

/**
 * Supplies device-integrity evidence as an [AttestationToken].
 */
public interface DeviceAttestationProvider {

    /**
     * Produce an [AttestationToken] bound to [requestHash].
     */
    public suspend fun requestToken(requestHash: String): AttestationToken
}
