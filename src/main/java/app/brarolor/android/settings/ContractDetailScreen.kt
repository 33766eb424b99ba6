/*
 * Shows a contract's network, governance type and version as a heading, then either its address
 * with a copy button or a "no address" message. Everything comes from the parameters, and the
 * screen keeps no state of its own.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.chain.ContractNetwork
import app.brarolor.android.chain.GovernanceType
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.recovery.AndroidClipboardWriter
import app.brarolor.android.strings.R

/** One release's contract: its network, type and version, and its address to copy. */
@Composable
fun ContractDetailScreen(
    network: ContractNetwork,
    type: GovernanceType,
    version: String,
    contractAddress: String?,
    onBack: () -> Unit,
) {
    // The clipboard writer is remembered per Context, so it is built once and rebuilt only if the
    // Context changes.
    val context = LocalContext.current
    val clipboard = remember(context) { AndroidClipboardWriter(context) }
    // The bar's title is the raw version string, not a resource.
    Scaffold(topBar = { BackTopBar(version, onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.contract_detail_hero_eyebrow), style = MaterialTheme.typography.labelMedium)
            // Joins the localized network name, the type's wire value and the version with middle
            // dots: "<network> · <wire value> · <version>".
            Text("${stringResource(network.displayNameResId)} · ${type.wireValue} · $version", style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.contract_detail_onchain_section), style = MaterialTheme.typography.titleSmall)
            // The address is nullable, matching the second argument of the version screen's
            // onVersionClick.
            if (contractAddress == null) {
                Text(stringResource(R.string.contract_detail_no_address))
            } else {
                Text(contractAddress, modifier = Modifier.testTag("contract_detail.address"))
                // Copies exactly the displayed address string.
                OutlinedButton(onClick = { clipboard.write(contractAddress) }) {
                    Text(stringResource(R.string.contract_detail_copy_address))
                }
            }
            Text(stringResource(R.string.contract_detail_footnote), style = MaterialTheme.typography.bodySmall)
        }
    }
}
