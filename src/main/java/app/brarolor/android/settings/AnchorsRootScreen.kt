/*
 * Lets the user pick a contract network with radio rows and lists that network's governance types
 * beneath it, all in one scrolling column. The chosen network lives only in local saveable state
 * and is never written to the view model. Tapping a type passes both the current network and the
 * type to onNavigate.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.chain.ContractNetwork
import app.brarolor.android.chain.GovernanceType
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.design.SettingsSectionLabel
import app.brarolor.android.strings.R

/** The anchor picker's first step: a network, then a governance type, which opens its versions. */
@Composable
fun AnchorsRootScreen(
    vm: AnchorsPickerViewModel,
    onNavigate: (ContractNetwork, GovernanceType) -> Unit,
    onBack: () -> Unit,
) {
    // Starts at Testnet on first composition; rememberSaveable keeps the pick across rotation and
    // activity recreation.
    var network by rememberSaveable { mutableStateOf(ContractNetwork.Testnet) }
    Scaffold(topBar = { BackTopBar(stringResource(R.string.anchors_title), onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            SettingsSectionLabel(stringResource(R.string.anchors_section_network))
            // One radio row per enum entry, in declaration order. The radio's own onClick is null,
            // so the whole row takes the tap, and the test tag is built from the network's wire
            // value.
            ContractNetwork.entries.forEach { option ->
                SettingsActionRow(
                    icon = { RadioButton(selected = option == network, onClick = null) },
                    title = stringResource(option.displayNameResId),
                    onClick = { network = option },
                    tag = "anchors.network.${option.wireValue}",
                )
            }
            // Changing the network recomposes this lambda, so the network sent to onNavigate
            // always matches the rows on screen.
            AnchorsTypeRows(vm, network) { onNavigate(network, it) }
            Text(stringResource(R.string.anchors_footer), Modifier.padding(16.dp))
        }
    }
}
