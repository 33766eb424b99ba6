/*
 * Shows the governance-type rows of a single network under a back bar titled with that network's
 * name, then a footer text. The network is fixed here, so a tap reports only the type to
 * onNavigateVersion, and the caller must already hold the network.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.chain.ContractNetwork
import app.brarolor.android.chain.GovernanceType
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.strings.R

/** The governance types of one network; a type opens its versions. */
@Composable
fun AnchorsNetworkScreen(
    vm: AnchorsPickerViewModel,
    network: ContractNetwork,
    onNavigateVersion: (GovernanceType) -> Unit,
    onBack: () -> Unit,
) {
    Scaffold(topBar = { BackTopBar(stringResource(network.displayNameResId), onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The same rows the root screen uses, with the network held fixed rather than picked.
            AnchorsTypeRows(vm, network, onNavigateVersion)
            Text(stringResource(R.string.anchors_network_footer), Modifier.padding(16.dp))
        }
    }
}
