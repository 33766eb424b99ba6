/*
 * Renders the gate's check-required state as a title, a sentence chosen for the
 * CheckRequiredReason, and a retry button whose click goes straight to the caller's onRetry.
 * reasonText turns each reason into a string resource id, and the composable resolves that id into
 * text.
 */
package app.brarolor.android.moderation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.moderation.CheckRequiredReason

/** What the app shows instead of running when the gate could not verify this release, and why. */
@Composable
fun ModerationGateRequiredScreen(reason: CheckRequiredReason, onRetry: () -> Unit) {
    // The column fills the screen with 24dp padding and 12dp between children. The test tags let
    // UI tests find this screen and press retry.
    Column(
        Modifier.fillMaxSize().padding(24.dp).testTag("moderation.gate_required"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.moderation_gate_required_title), style = MaterialTheme.typography.headlineSmall)
        // Two steps: reasonText picks the resource id, then stringResource loads that string for
        // the current locale.
        Text(stringResource(reasonText(reason)))
        // ModerationGateFlow.retry is the immediate check that this handler is meant to start.
        Button(onClick = onRetry, modifier = Modifier.testTag("moderation.gate_required.retry")) {
            Text(stringResource(R.string.moderation_gate_required_retry))
        }
    }
}

/**
 * Returns a string resource id, not text. The when has no else branch, so a new reason needs a
 * string here before this compiles. For example, OFFLINE_GRACE_EXPIRED gives
 * moderation_gate_required_grace_expired.
 */
private fun reasonText(reason: CheckRequiredReason): Int = when (reason) {
    CheckRequiredReason.TOKEN_INVALID -> R.string.moderation_gate_required_token_invalid
    CheckRequiredReason.ATTESTATION_UNAVAILABLE -> R.string.moderation_gate_required_attestation_unavailable
    CheckRequiredReason.REIDENTIFICATION_REQUIRED -> R.string.moderation_gate_required_reidentification
    CheckRequiredReason.OFFLINE_GRACE_EXPIRED -> R.string.moderation_gate_required_grace_expired
    CheckRequiredReason.NEVER_CHECKED -> R.string.moderation_gate_required_never_checked
    CheckRequiredReason.CLOCK_ROLLBACK -> R.string.moderation_gate_required_clock_rollback
    CheckRequiredReason.BACKEND_REFUSED -> R.string.moderation_gate_required_backend_refused
    CheckRequiredReason.ENROLLMENT_LOST -> R.string.moderation_gate_required_enrollment_lost
}
