package app.brarolor.android.group

import app.brarolor.android.chain.GovernanceType
import app.brarolor.android.chain.SepGroupType

/**
 * Three governance choices the UI surfaces. Each maps to a
 * [GovernanceType] and to a [SepGroupType].
 */
enum class OnymUIGovernance {
    Tyranny,
    OneOnOne,
    Anarchy;

    /**
     * Only Tyranny is selectable.
     */
    val isAvailable: Boolean
        get() = when (this) {
            Tyranny -> true
            // OneOnOne and Anarchy keep their type mappings below but are reported unavailable.
            OneOnOne, Anarchy -> false
        }

    /**
     * An exhaustive when, so adding a constant fails to compile until it is mapped here and in
     * governanceType.
     */
    val sepGroupType: SepGroupType
        get() = when (this) {
            Tyranny -> SepGroupType.TYRANNY
            OneOnOne -> SepGroupType.ONE_ON_ONE
            Anarchy -> SepGroupType.ANARCHY
        }

    val governanceType: GovernanceType
        get() = when (this) {
            Tyranny -> GovernanceType.Tyranny
            OneOnOne -> GovernanceType.OneOnOne
            Anarchy -> GovernanceType.Anarchy
        }
}
