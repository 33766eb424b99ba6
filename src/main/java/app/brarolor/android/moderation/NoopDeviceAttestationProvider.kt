/*
 * Stand-in for the platform's device-integrity service, which this build has no library for: it
 * answers as a device without that service does.
 */
package app.brarolor.android.moderation

/** A device without an integrity service: every request is [AttestationToken.Unsupported]. */
object NoopDeviceAttestationProvider : DeviceAttestationProvider {
    override suspend fun requestToken(requestHash: String): AttestationToken = AttestationToken.Unsupported
}
