package app.brarolor.android.chain

/**
 * One ([ContractNetwork], [GovernanceType], contractId) row inside a release.
 * Typed counterpart of [RawContractEntry].
 */
data class ContractEntry(
    val network: ContractNetwork,
    val type: GovernanceType,
    val id: String,
)
