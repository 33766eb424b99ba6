package app.brarolor.android.discovery

/** A provider fetched and verified from [url], waiting for the user to pin it. */
class PendingDiscoverySource(val url: String, val verified: VerifiedProviderManifest) {
    val manifest: DiscoveryProviderManifest get() = verified.manifest
}
