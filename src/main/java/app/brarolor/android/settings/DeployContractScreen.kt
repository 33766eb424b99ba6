package app.brarolor.android.settings

import androidx.compose.runtime.Composable
import app.brarolor.android.chain.ContractNetwork
import app.brarolor.android.chain.GovernanceType
import app.brarolor.android.strings.R

/** How to deploy one's own contract: its steps, in order. */
@Composable
fun DeployContractScreen(
    network: ContractNetwork,
    type: GovernanceType,
    onBack: () -> Unit,
) = InstructionSteps(
    title = R.string.deploy_contract_title,
    body = R.string.deploy_hero_body,
    steps = listOf(
        R.string.deploy_step1_title to R.string.deploy_step1_body,
        R.string.deploy_step2_title to R.string.deploy_step2_body,
        R.string.deploy_step3_title to R.string.deploy_step3_body,
        R.string.deploy_step4_title to R.string.deploy_step4_body,
        R.string.deploy_step5_title to R.string.deploy_step5_body,
    ),
    footnote = R.string.deploy_footnote,
    onBack = onBack,
)
