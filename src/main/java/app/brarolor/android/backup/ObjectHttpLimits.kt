/*
 * Fixed caps on response sizes, upload chunk size and the number of listed snapshots the client
 * accepts.
 */
package app.brarolor.android.backup

/** Hard client-side limits. */
internal object ObjectHttpLimits {
    const val MAX_JSON_RESPONSE_BYTES = 4L * 1024 * 1024
    const val MAX_LIST_RESPONSE_BYTES = 32L * 1024 * 1024
    const val MAX_UPLOAD_CHUNK_BYTES = 64L * 1024 * 1024
    const val MAX_LISTED_SNAPSHOTS = 100_000L
}
