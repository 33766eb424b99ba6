/*
 * Shows a form for a contract address and an optional label, asks
 * AnchorsPickerViewModel.useExisting whether that address can be used for the given network and
 * governance type, and then either passes the trimmed address and label to onPublished or marks
 * the address field as refused. The view model comes from the application's dependencies. The
 * three pieces of form state live in remember, so they reset when the screen leaves composition.
 * Editing the address clears a refusal, so the error only ever describes the address that was
 * checked.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.brarolor.android.OnymApplication
import app.brarolor.android.chain.ContractNetwork
import app.brarolor.android.chain.GovernanceType
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.strings.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Anchor to a contract already deployed: its address is checked against the manifest for
 * [network] and [type] and, when a release publishes it, pinned; any other address is refused.
 * [onPublished] gets the address and its label.
 */
@Composable
fun UseExistingContractScreen(
    network: ContractNetwork,
    type: GovernanceType,
    onBack: () -> Unit,
    onPublished: (String, String) -> Unit,
) {
    // The application context is cast to OnymApplication, so this screen can only run inside that
    // application.
    val dependencies = (LocalContext.current.applicationContext as OnymApplication).dependencies
    // The factory's initializer runs only when the current ViewModelStoreOwner has no
    // AnchorsPickerViewModel yet, so recomposition reuses the same instance.
    val vm: AnchorsPickerViewModel = viewModel(factory = viewModelFactory { initializer { dependencies.makeAnchorsPickerViewModel() } })
    // The scope is tied to this composition, so a check that is still running is cancelled when
    // the screen leaves.
    val scope = rememberCoroutineScope()
    var address by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    // Set only by a failed check and cleared by any edit to the address field.
    var refused by remember { mutableStateOf(false) }
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the click's coroutine.
    val defaultLabel = stringResource(R.string.use_contract_default_label)
    Scaffold(topBar = { BackTopBar(stringResource(R.string.use_contract_title), onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.use_contract_hero_body))
            OutlinedTextField(
                value = address,
                onValueChange = { address = it; refused = false },
                label = { Text(stringResource(R.string.use_contract_address_section)) },
                isError = refused,
                supportingText = { Text(stringResource(R.string.use_contract_address_helper)) },
                modifier = Modifier.testTag("use_contract.address"),
            )
            OutlinedTextField(
                value = label,
                onValueChange = { label = it },
                label = { Text(stringResource(R.string.use_contract_label_placeholder)) },
                modifier = Modifier.testTag("use_contract.label"),
            )
            if (refused) {
                // Repeats the helper text in the error colour, under its own test tag, so a
                // refusal can be found.
                Text(stringResource(R.string.use_contract_address_helper), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("use_contract.refused"))
            }
            Button(
                onClick = {
                    scope.launch {
                        // Suspends until the view model answers. Each tap launches its own check.
                        val used = vm.useExisting(network, type, address)
                        // The store may resume this off the main thread; navigation and state belong on it.
                        withContext(Dispatchers.Main) {
                            // Worked example: if the address field holds "  abc " and the label is
                            // blank, onPublished receives "abc" and the default label.
                            if (used) onPublished(address.trim(), label.ifBlank { defaultLabel }) else refused = true
                        }
                    }
                },
                modifier = Modifier.testTag("use_contract.use"),
            ) { Text(stringResource(R.string.use_contract_use_button)) }
        }
    }
}
