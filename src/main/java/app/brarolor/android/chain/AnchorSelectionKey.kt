package app.brarolor.android.chain

/** What an anchor pin is for: one network and one governance type. */
data class AnchorSelectionKey(
    val network: ContractNetwork,
    val type: GovernanceType,
)
