/*
 * Renders one pending join request as a card inside the chat thread, built entirely from a
 * ChatJoinRequestDisplay value and two callbacks. Both buttons hand back only the request's
 * requestId, so the caller decides what accepting or declining does. The isInFlight flag drives
 * several things together: it disables both buttons, shows a spinner, swaps the accept label and
 * adds a proof-status line. AgreementLine turns the applicant's rules agreement into a coloured
 * line, or into nothing. Every test tag carries the requestId, so cards for different requests can
 * be told apart.
 */
package app.brarolor.android.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.brarolor.android.design.LocalOnymTokens
import app.brarolor.android.group.JoinRequestApprover
import app.brarolor.android.strings.R

/**
 * Join-request card rendered inline in the chat thread.
 * Shows the applicant's alias and inbox fingerprint, with
 * decline and accept buttons.
 */
@Composable
fun ChatJoinRequestRow(
    display: ChatJoinRequestDisplay,
    onAccept: (String) -> Unit,
    onDecline: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer padding comes before clip and background, so it acts as a margin outside the
    // rounded surface. The padding(12.dp) after background insets the content inside that surface.
    Column(
        modifier =
            modifier.fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(12.dp)
                .testTag("chat_thread.join_request.${display.requestId}"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The alias is passed as a format argument to the localized string rather than being
        // joined onto it.
        Text(
            text = stringResource(R.string.chat_join_request_wants_to_join, display.alias),
            fontWeight = FontWeight.SemiBold,
            fontSize = 15.sp,
        )
        // A monospace font keeps the characters of the fingerprint aligned and easier to compare
        // by eye.
        Text(
            text = stringResource(R.string.chat_join_request_inbox, display.fingerprint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
        // AgreementLine can emit nothing. Arrangement.spacedBy only places space between children
        // that are actually emitted, so no empty gap is left.
        AgreementLine(display.agreement)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons are disabled while isInFlight is true, so a second accept or decline
            // cannot be sent while one is pending. weight(1f) on each splits the row width evenly.
            OutlinedButton(
                onClick = { onDecline(display.requestId) },
                modifier =
                    Modifier.weight(1f)
                        .testTag("chat_thread.join_request.decline.${display.requestId}"),
                enabled = !display.isInFlight,
            ) { Text(stringResource(R.string.decline)) }
            // Like decline, accept passes only the requestId to its callback.
            Button(
                onClick = { onAccept(display.requestId) },
                modifier =
                    Modifier.weight(1f)
                        .testTag("chat_thread.join_request.accept.${display.requestId}"),
                enabled = !display.isInFlight,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The spinner is 14dp so it fits beside the label, and it uses onPrimary so it
                    // contrasts with the button's fill.
                    if (display.isInFlight) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp,
                        )
                    }
                    // The label shows the anchoring text while the request is in flight and the
                    // accept text otherwise.
                    Text(
                        text =
                            if (display.isInFlight) {
                                stringResource(R.string.chat_join_request_anchoring)
                            } else {
                                stringResource(R.string.chat_join_request_accept)
                            },
                    )
                }
            }
        }
        // This status line sits below the buttons and appears only while the request is in flight.
        if (display.isInFlight) {
            Text(
                text = stringResource(R.string.approve_generating_proof),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        // The error is shown whenever errorText is non-null, regardless of isInFlight. An error
        // and the in-flight line can therefore appear together.
        display.errorText?.let { err ->
            Text(
                text = err,
                modifier = Modifier.testTag("chat_thread.join_request.error.${display.requestId}"),
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Shows whether the applicant agreed to the group's rules; renders nothing
 * when no agreement is required.
 */
@Composable
private fun AgreementLine(agreement: JoinRequestApprover.RulesAgreement) {
    // The green, amber and text2 colours come from the design tokens in the composition local; the
    // error colour comes from the Material scheme.
    val tokens = LocalOnymTokens.current
    // Each branch of the when yields a (text, color) pair that is destructured here. The
    // NOT_REQUIRED branch returns before any Text is emitted.
    val (text, color) =
        when (agreement) {
            JoinRequestApprover.RulesAgreement.AGREED -> {
                stringResource(R.string.chat_join_request_rules_agreed) to tokens.green
            }
            JoinRequestApprover.RulesAgreement.NOT_SIGNED -> {
                stringResource(R.string.chat_join_request_rules_unsigned) to tokens.amber
            }
            JoinRequestApprover.RulesAgreement.INVALID -> {
                stringResource(R.string.chat_join_request_rules_invalid) to
                    MaterialTheme.colorScheme.error
            }
            JoinRequestApprover.RulesAgreement.UNKNOWN_RULES -> {
                stringResource(R.string.chat_join_request_rules_unknown) to tokens.text2
            }
            // The requirement section is hidden for NOT_REQUIRED.
            JoinRequestApprover.RulesAgreement.NOT_REQUIRED -> return
        }
    // The tag uses the lowercased enum name, so NOT_SIGNED produces
    // "chat_thread.join_request.rules.not_signed".
    Text(
        text = text,
        modifier = Modifier.testTag("chat_thread.join_request.rules.${agreement.name.lowercase()}"),
        color = color,
        fontSize = 12.sp,
    )
}
