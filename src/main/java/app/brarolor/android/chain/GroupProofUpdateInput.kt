package app.brarolor.android.chain

/**
 * Inputs required to prove a group update.
 */
data class GroupProofUpdateInput(
    val groupType: SepGroupType,
    val tier: SepTier,
    val oldMembers: List<GovernanceMember>,
    val adminBlsSecretKey: ByteArray,
    val adminIndexOld: Int,
    val epochOld: ULong,
    val memberRootNew: ByteArray,
    val groupId: ByteArray,
    val saltOld: ByteArray,
    val saltNew: ByteArray,
)
