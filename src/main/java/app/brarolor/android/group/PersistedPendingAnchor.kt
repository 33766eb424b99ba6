package app.brarolor.android.group

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A row of the pending-anchors table: one [PendingAnchor], its group id as hex and its epoch signed. */
@Entity(tableName = "pending_anchors")
class PersistedPendingAnchor(
    val groupIdHex: String,
    val ownerIdentityId: String,
    val epochOld: Long,
    val joinerPublicKey: ByteArray,
    val joinerLeafHash: ByteArray,
    val saltNew: ByteArray,
    val createdAtMillis: Long,
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
)
