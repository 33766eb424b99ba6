package app.brarolor.android.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brarolor.android.chain.AnchorBinding
import app.brarolor.android.chain.AnchorSelectionKey
import app.brarolor.android.chain.ContractNetwork
import app.brarolor.android.chain.ContractsRepository
import app.brarolor.android.chain.ContractsState
import app.brarolor.android.chain.GovernanceType
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The anchor picker: which contract each network and governance type anchors to, and the user's pins. */
class AnchorsPickerViewModel(private val contracts: ContractsRepository) : ViewModel() {
    /** One release's contract for a key, and whether the app anchors to it now. */
    class Version(val release: String, val contractId: String, val isSelected: Boolean)

    val state: StateFlow<ContractsState> = contracts.snapshots

    /** The releases publishing a contract for [network] and [type], newest first. */
    fun versions(state: ContractsState, network: ContractNetwork, type: GovernanceType): List<Version> {
        val binding = state.binding(AnchorSelectionKey(network, type))
        return state.manifest?.releases.orEmpty().mapNotNull { release ->
            release.contracts.firstOrNull { it.network == network && it.type == type }
                ?.let { Version(release.release, it.id, it.id == binding?.contractId && release.release == binding.releaseTag) }
        }
    }

    fun binding(state: ContractsState, network: ContractNetwork, type: GovernanceType): AnchorBinding? =
        state.binding(AnchorSelectionKey(network, type))

    fun select(network: ContractNetwork, type: GovernanceType, release: String) {
        viewModelScope.launch { contracts.pin(AnchorSelectionKey(network, type), release) }
    }

    /** Anchors to [address] when a release of the manifest publishes it for the key; false refuses it. */
    suspend fun useExisting(network: ContractNetwork, type: GovernanceType, address: String): Boolean =
        contracts.useExisting(AnchorSelectionKey(network, type), address)
}
