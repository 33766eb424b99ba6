package app.brarolor.android.backup

/** Why a backup, restore or erase step failed; thrown by the engine and the vendor client. */
sealed class BackupError(message: String? = null) : Exception(message) {
    /** The archive or a download ended before all of its bytes arrived. */
    data object IncompleteSnapshot : BackupError("incomplete snapshot")

    /** The served terms don't hash to the digest the manifest declares. */
    data object TermsUnverified : BackupError("terms unverified")

    /** A failure on the device itself. */
    data class LocalFailure(val reason: LocalFailureReason) : BackupError(reason.name)

    /** The vendor answered with an error status. */
    data class Vendor(val status: Int) : BackupError("vendor error $status")
}
