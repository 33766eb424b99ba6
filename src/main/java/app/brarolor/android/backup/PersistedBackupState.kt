package app.brarolor.android.backup

import kotlinx.serialization.Serializable

/**
 * One vendor's stored backup state. The order matters: an erase keeps the first two fields
 * (the enrolment) and clears the next three (what the vendor held).
 */
@Serializable
data class PersistedBackupState(
    val componentId: String? = null,
    val acceptedTermsId: String? = null,
    val pendingOperation: PersistedPendingOperation? = null,
    val pendingPayment: PersistedPendingOperation? = null,
    val lastSuccessAtEpochSeconds: Long? = null,
    val erasureReceipt: PersistedErasureReceipt? = null,
)
