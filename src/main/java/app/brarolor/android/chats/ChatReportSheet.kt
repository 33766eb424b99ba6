package app.brarolor.android.chats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.moderation.violationClassDisplayName
import app.brarolor.android.strings.R

/**
 * The thread's report sheet: while a report is prepared, the text it discloses and the classes to
 * file it under, then whether it was filed. Nothing shows while the view model reports nothing.
 */
@Composable
fun ChatReportSheet(viewModel: ChatThreadViewModel) {
    val state by viewModel.reportState.collectAsStateWithLifecycle()
    val current = state ?: return
    var selected by remember(current) { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = viewModel::dismissReport,
        modifier = Modifier.testTag("report.sheet"),
        title = {
            Text(stringResource(if (current is ReportUiState.Filed) R.string.chat_report_filed_title else R.string.chat_report_title))
        },
        text = {
            Column {
                when (current) {
                    ReportUiState.Preparing, ReportUiState.Submitting -> Text(stringResource(R.string.chat_report_preparing))
                    is ReportUiState.Unavailable -> Text(stringResource(current.error?.let(::reportErrorText) ?: R.string.chat_report_unavailable))
                    ReportUiState.Filed -> Text(stringResource(R.string.chat_report_filed_body))
                    ReportUiState.AlreadyFiled -> Text(stringResource(R.string.chat_report_already_filed))
                    is ReportUiState.Form -> {
                        Text(stringResource(R.string.chat_report_disclose_text))
                        Text(current.text, style = MaterialTheme.typography.bodyLarge)
                        if (current.hasImages) Text(stringResource(R.string.chat_report_disclose_photo))
                        current.classes.forEach { violation ->
                            Row(
                                Modifier.selectable(selected == violation.classId) { selected = violation.classId },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(selected == violation.classId, onClick = null)
                                Text(violationClassDisplayName(violation.classId))
                            }
                        }
                        current.error?.let {
                            Text(
                                (it as? ReportError.Rejected)?.message ?: stringResource(reportErrorText(it)),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            val form = current as? ReportUiState.Form
            val classId = selected
            if (form != null) {
                TextButton(
                    onClick = { classId?.let(viewModel::submitReport) },
                    enabled = classId != null,
                    modifier = Modifier.testTag("report.submit"),
                ) { Text(stringResource(R.string.chat_report_submit)) }
            } else {
                TextButton(onClick = viewModel::dismissReport, modifier = Modifier.testTag("report.done")) {
                    Text(stringResource(android.R.string.ok))
                }
            }
        },
    )
}

/** The text of [error]; the authority's own words stand for [ReportError.Rejected]. */
private fun reportErrorText(error: ReportError): Int = when (error) {
    ReportError.MandateRequired -> R.string.chat_report_error_mandate
    ReportError.NoValidProof -> R.string.chat_report_error_no_proof
    ReportError.AuthorityUnavailable -> R.string.chat_report_error_authority
    ReportError.Delivery, is ReportError.Rejected -> R.string.chat_report_error_delivery
    ReportError.NoReportableClasses -> R.string.chat_report_error_no_classes
    ReportError.Transient -> R.string.chat_report_error_transient
}
