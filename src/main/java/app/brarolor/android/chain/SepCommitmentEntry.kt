package app.brarolor.android.chain

import app.brarolor.android.foundation.Base64ByteArraySerializer
import kotlinx.serialization.Serializable

/** One commitment a group's contract holds: the group's [commitment] at [epoch]. */
@Serializable
class SepCommitmentEntry(
    val epoch: ULong,
    @Serializable(with = Base64ByteArraySerializer::class) val commitment: ByteArray,
)
