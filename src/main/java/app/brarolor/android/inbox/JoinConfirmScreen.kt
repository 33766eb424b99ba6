/*
 * Shows a join confirmation and lets the user edit the label the admin will see. When the
 * confirmation carries rules, a checkbox must be ticked before sending is enabled. The label and
 * the tick live in saveable local state seeded from the confirmation. Pressing send passes the
 * label as typed to onJoin, and the back bar calls onCancel.
 */
package app.brarolor.android.inbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.strings.R

/**
 * Confirms a join: the group, the identity asking, the label the admin will see, and the group's
 * rules, which must be agreed to before the request can go.
 */
@Composable
fun JoinConfirmScreen(
    confirmation: PendingChatsViewModel.JoinConfirmation,
    onJoin: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // Seeded once from suggestedLabel. With no key passed, a later confirmation with a different
    // suggestion does not reset an edited label, and edits survive configuration changes.
    var label by rememberSaveable { mutableStateOf(confirmation.suggestedLabel) }
    // Agreement starts unticked whenever this state is first created, so the rules have to be
    // accepted again on a fresh screen.
    var agreed by rememberSaveable { mutableStateOf(false) }
    Scaffold(topBar = { BackTopBar(stringResource(R.string.join_confirm_title), onCancel) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            Text(stringResource(R.string.join_confirm_group_label))
            Text(confirmation.groupName)
            Text(stringResource(R.string.join_confirm_ask_as, confirmation.identityLabel), Modifier.padding(top = 8.dp))
            OutlinedTextField(
                label, { label = it }, Modifier.fillMaxWidth().testTag("join_confirm.label"),
                placeholder = { Text(stringResource(R.string.join_confirm_name_hint)) }, singleLine = true,
            )
            // Null rules hide the whole rules block and checkbox, and then only a non-blank label
            // is needed to send.
            val rules = confirmation.rules
            if (rules != null) {
                Text(stringResource(R.string.join_confirm_rules_label), Modifier.padding(top = 8.dp))
                Text(rules, Modifier.testTag("join_confirm.rules"))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(agreed, { agreed = it }, Modifier.testTag("join_confirm.agree"))
                    Text(stringResource(R.string.join_confirm_agree))
                }
            }
            // Needs a non-blank label and, when rules exist, the tick. For example, a label of two
            // spaces with no rules stays disabled, and "Sam" with rules but no tick also stays
            // disabled.
            Button(
                { onJoin(label) },
                Modifier.fillMaxWidth().testTag("join_confirm.send"),
                enabled = label.isNotBlank() && (rules == null || agreed),
            ) {
                // The text switches to the agree-and-send string exactly when the rules block is
                // shown, matching the enabled condition above.
                Text(stringResource(if (rules == null) R.string.join_confirm_send else R.string.join_confirm_agree_and_send))
            }
        }
    }
}
