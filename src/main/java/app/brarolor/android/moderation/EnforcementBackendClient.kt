package app.brarolor.android.moderation

/**
 * Client for the enforcement backend: challenge issuance, device enrollment,
 * mandate countersigning and gate-checks. Callers assemble the requests.
 */
interface EnforcementBackendClient {
    suspend fun fetchChallenge(purpose: String): IssuedChallenge
    suspend fun enrollDevice(request: EnrollmentRequest): DeviceEnrollment
    /**
     * Takes the mandate already encoded for the wire. Callers do the encoding, as the interface
     * comment says.
     */
    suspend fun countersignMandate(mandateWireBytes: ByteArray): InterfaceCountersignature
    suspend fun gateCheck(request: GateCheckRequest): GateCheckResult
}
