package app.brarolor.android.push

/** Supplies a [PushAttestationToken] for a push registration. */
interface PushAttestationProvider {
    /** Evidence bound to [requestHash], the hash of the registration it goes with. */
    suspend fun requestToken(requestHash: String): PushAttestationToken
}
