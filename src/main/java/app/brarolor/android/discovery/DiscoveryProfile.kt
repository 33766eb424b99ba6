package app.brarolor.android.discovery

/**
 * Wire-format constants for the discovery profile.
 */
object DiscoveryProfile {
    /** Client implementation profile string. */
    const val IMPLEMENTATION_PROFILE: String =
        "onym:discovery-implementation:static-ed25519-v1"

    /** Maximum size of a fetched manifest body. */
    const val MAX_MANIFEST_BYTES: Int = 64 * 1024

    /** Maximum size of a fetched destination-manifest body. */
    const val MAX_DESTINATION_MANIFEST_BYTES: Int = 256 * 1024

    /** Maximum size of a fetched snapshot body. */
    const val MAX_SNAPSHOT_BYTES: Int = 1024 * 1024

    /** Maximum number of snapshot entries. */
    const val MAX_ENTRIES: Int = 512

    /** Maximum expiry window in days. */
    const val MAX_EXPIRY_WINDOW_DAYS: Long = 90
}
