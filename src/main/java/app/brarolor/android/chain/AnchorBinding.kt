package app.brarolor.android.chain

/** The contract the app anchors to for a network and type, and the release it comes from. */
data class AnchorBinding(
    val network: ContractNetwork,
    val type: GovernanceType,
    val contractId: String,
    val releaseTag: String,
)
