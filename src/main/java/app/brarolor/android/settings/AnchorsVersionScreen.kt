/*
 * Lists each manifest release that publishes a contract for the given network and type. Each row's
 * radio pins that release through select, and tapping the row passes the release and contract id
 * to onVersionClick. Which radio is on comes from the stored binding, so after a pin it moves only
 * once the repository emits new state. Two fixed rows below hand off to the use-address and deploy
 * flows.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.chain.ContractNetwork
import app.brarolor.android.chain.GovernanceType
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.design.SettingsSectionLabel
import app.brarolor.android.strings.R

/**
 * The releases that publish a contract for [network] and [type]: the radio picks the one to anchor
 * to, the row opens its detail. Below, using an existing address or deploying one's own.
 */
@Composable
fun AnchorsVersionScreen(
    viewModel: AnchorsPickerViewModel,
    network: ContractNetwork,
    type: GovernanceType,
    onBack: () -> Unit,
    onVersionClick: (String, String?) -> Unit,
    onUseAddress: () -> Unit,
    onDeployAction: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Rebuilt from state on every recomposition, without remember. A release that has no contract
    // for this key is dropped: for example, three releases where only two carry an Anarchy
    // contract give two Anarchy rows.
    val versions = viewModel.versions(state, network, type)
    Scaffold(topBar = { BackTopBar(stringResource(R.string.anchors_title), onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            SettingsSectionLabel(stringResource(R.string.anchors_section_releases))
            // Empty when there is no manifest or no release carries the key; the footnote and
            // custom section still show.
            if (versions.isEmpty()) Text(stringResource(R.string.anchors_no_contracts_yet), Modifier.padding(16.dp))
            // The test tag embeds the release string, so tests can find the row for a given
            // release.
            versions.forEach { version ->
                SettingsActionRow(
                    icon = {
                        RadioButton(
                            selected = version.isSelected,
                            onClick = { viewModel.select(network, type, version.release) },
                        )
                    },
                    title = version.release,
                    subtitle = version.contractId,
                    onClick = { onVersionClick(version.release, version.contractId) },
                    tag = "anchors.version.${version.release}",
                )
            }
            Text(stringResource(R.string.anchors_releases_detail_footnote), Modifier.padding(16.dp))
            // These rows stay the same whatever the releases are and do not depend on state.
            SettingsSectionLabel(stringResource(R.string.anchors_section_custom))
            SettingsActionRow(
                icon = {},
                title = stringResource(R.string.anchors_custom_use_title),
                subtitle = stringResource(R.string.anchors_custom_use_subtitle),
                onClick = onUseAddress,
                tag = "anchors.use_address",
            )
            SettingsActionRow(
                icon = {},
                title = stringResource(R.string.anchors_custom_deploy_title),
                subtitle = stringResource(R.string.anchors_custom_deploy_subtitle),
                onClick = onDeployAction,
                tag = "anchors.deploy",
            )
        }
    }
}
