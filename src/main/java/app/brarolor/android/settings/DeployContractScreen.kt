package app.brarolor.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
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

/** How to deploy one's own contract for [network] and [type]: its steps, in order. */
@Composable
fun DeployContractScreen(
    network: ContractNetwork,
    type: GovernanceType,
    onBack: () -> Unit,
) {
    val steps = listOf(
        R.string.deploy_step1_title to R.string.deploy_step1_body,
        R.string.deploy_step2_title to R.string.deploy_step2_body,
        R.string.deploy_step3_title to R.string.deploy_step3_body,
        R.string.deploy_step4_title to R.string.deploy_step4_body,
        R.string.deploy_step5_title to R.string.deploy_step5_body,
    )
    Scaffold(topBar = { BackTopBar(stringResource(R.string.deploy_contract_title), onBack) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.deploy_hero_title), style = MaterialTheme.typography.titleLarge)
            Text("${stringResource(network.displayNameResId)} · ${type.wireValue}")
            Text(stringResource(R.string.deploy_hero_body))
            steps.forEachIndexed { i, (title, body) ->
                Text("${i + 1}. ${stringResource(title)}", style = MaterialTheme.typography.titleSmall)
                Text(stringResource(body), style = MaterialTheme.typography.bodySmall)
            }
            Text(stringResource(R.string.deploy_footnote), style = MaterialTheme.typography.bodySmall)
        }
    }
}
