/*
 * Shows one case's appeal form and, once the authority answers, its receipt. The screen reads the
 * controller's statement and outcome flows and writes back only the statement, and submission runs
 * in a scope tied to this composition. A successful outcome replaces the form with the receipt
 * view. A failure keeps the form and shows the error above the submit button.
 */
package app.brarolor.android.moderation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.moderation.CaseNotice
import app.brarolor.android.moderation.violationClassDisplayName
import kotlinx.coroutines.launch

/** The appeal of one case: its reference and class ([notice], when the gate lists it), the statement, then the outcome. */
@Composable
fun CaseAppealScreen(controller: CaseAppealController, notice: CaseNotice?, onBack: () -> Unit) {
    val statement by controller.statement.collectAsStateWithLifecycle()
    val outcome by controller.outcome.collectAsStateWithLifecycle()
    // A submit launched here is cancelled if the screen leaves composition. Because submit
    // rethrows the cancellation, the outcome then stays as it was.
    val scope = rememberCoroutineScope()
    Scaffold(topBar = { BackTopBar(stringResource(R.string.moderation_appeal_title), onBack) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).testTag("moderation.appeal"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.moderation_appeal_case_ref, controller.caseId))
            // The class line appears only when a notice is given.
            notice?.let { Text(stringResource(R.string.moderation_appeal_case_class, violationClassDisplayName(it.classId))) }
            // This is null both before any submit and after a failed one, so either case shows the
            // form.
            val receipt = outcome?.getOrNull()
            if (receipt != null) {
                // A receipt with filed false gets the already-filed title instead, and no body
                // text below it.
                Text(
                    stringResource(if (receipt.filed) R.string.moderation_appeal_filed_title else R.string.moderation_appeal_already_filed),
                    style = MaterialTheme.typography.titleMedium,
                )
                if (receipt.filed) Text(stringResource(R.string.moderation_appeal_filed_body))
                Button(onClick = onBack, modifier = Modifier.testTag("moderation.appeal.done")) { Text(stringResource(R.string.moderation_appeal_done)) }
            } else {
                // Each keystroke goes straight into the controller's statement flow, which the
                // next recomposition reads back. The supporting text counts UTF-8 bytes, not
                // characters, so "é" counts as 2.
                OutlinedTextField(
                    statement,
                    { controller.statement.value = it },
                    Modifier.fillMaxWidth().testTag("moderation.appeal.statement"),
                    label = { Text(stringResource(R.string.moderation_appeal_statement_label)) },
                    supportingText = { Text(stringResource(R.string.moderation_appeal_statement_bytes, statement.encodeToByteArray().size)) },
                )
                Text(stringResource(R.string.moderation_appeal_signed_note), style = MaterialTheme.typography.bodySmall)
                // The last failure's message stays on screen until a later submit replaces the
                // outcome.
                outcome?.exceptionOrNull()?.let { Text(it.message.orEmpty(), color = MaterialTheme.colorScheme.error) }
                // Each tap launches its own submit with the statement as it stands at that moment.
                Button(onClick = { scope.launch { controller.submit() } }, modifier = Modifier.testTag("moderation.appeal.submit")) {
                    Text(stringResource(R.string.moderation_appeal_submit))
                }
            }
        }
    }
}
