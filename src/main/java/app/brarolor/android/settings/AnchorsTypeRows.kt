/*
 * Renders a labelled section with one row per governance type for the given network. The view
 * model's contract state is collected with the lifecycle, and each row looks up its binding for
 * the network and type. The subtitle is the bound release tag, or a "no contract" string when no
 * binding exists.
 */
package app.brarolor.android.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.chain.ContractNetwork
import app.brarolor.android.chain.GovernanceType
import app.brarolor.android.design.SettingsSectionLabel
import app.brarolor.android.strings.R

/** The governance types for [network], each with the release it anchors to, or that none is published. */
@Composable
internal fun AnchorsTypeRows(vm: AnchorsPickerViewModel, network: ContractNetwork, onType: (GovernanceType) -> Unit) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by vm.state.collectAsStateWithLifecycle()
    SettingsSectionLabel(stringResource(R.string.anchors_section_governance_type))
    GovernanceType.entries.forEach { type ->
        val binding = vm.binding(state, network, type)
        SettingsActionRow(
            icon = {},
            title = stringResource(
                when (type) {
                    // The when has no else branch, so a new GovernanceType entry fails to compile
                    // here until it gets a title string.
                    GovernanceType.Tyranny -> R.string.governance_tyranny
                    GovernanceType.OneOnOne -> R.string.governance_oneonone
                    GovernanceType.Anarchy -> R.string.governance_anarchy
                },
            ),
            subtitle = binding?.releaseTag ?: stringResource(R.string.anchors_no_contract_for_type),
            onClick = { onType(type) },
            tag = "anchors.type.${type.wireValue}",
        )
    }
}
