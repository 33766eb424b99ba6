/*
 * Draws the group-creation wizard from the view model's state: the current route chooses the
 * title, the back action and the body. Every user action goes back to the view model as a call
 * (go, pickGovernance, setName, setInvitationMessage, setInviteeInput, addInvitee, submit), and
 * the screen redraws from the state that comes back. During creation, the progress and the route
 * become a count of finished steps, and that count marks the four step rows. The private helpers
 * at the end turn the view model's enums into string resources.
 */
package app.brarolor.android.group.creategroup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.design.BackTopBar
import app.brarolor.android.group.CreateCtaLabel
import app.brarolor.android.group.CreateGroupProgress
import app.brarolor.android.group.CreateGroupRoute
import app.brarolor.android.group.OnymGovIcon
import app.brarolor.android.group.OnymUIGovernance
import app.brarolor.android.strings.R
import androidx.compose.material3.MaterialTheme

/**
 * The create wizard: how the group is run (Step1), its name, invitation and invitees (Step2),
 * pasting an invitee's inbox key (InviteByKey), the progress of the creation, and its end.
 */
@Composable
fun CreateGroupScreen(viewModel: CreateGroupViewModel, onClose: () -> Unit, onOpenGroup: (String) -> Unit) {
    // Collection pauses while the lifecycle is below started, and each new state recomposes the
    // whole screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The when is used as an expression, so it must cover every route, and Creating and Success
    // share one title.
    val title = when (state.route) {
        CreateGroupRoute.Step1 -> R.string.create_group_step1_title
        CreateGroupRoute.Step2 -> R.string.create_group_step2_title
        CreateGroupRoute.InviteByKey -> R.string.create_group_invite_by_key_screen_title
        CreateGroupRoute.Creating, CreateGroupRoute.Success -> R.string.create_group_creating_title
    }
    // The lambdas are wrapped in parentheses so that each branch yields a function value and not a
    // block. Step2 goes back to Step1, InviteByKey goes back to Step2, and Step1 and Success fall
    // to the else branch and close the wizard.
    val back = when (state.route) {
        CreateGroupRoute.Step2 -> ({ viewModel.go(CreateGroupRoute.Step1) })
        CreateGroupRoute.InviteByKey -> ({ viewModel.go(CreateGroupRoute.Step2) })
        // While creation runs without an error, back does nothing. Once state.error is set, back
        // returns to Step2, where the inputs can be changed and the group submitted again.
        CreateGroupRoute.Creating -> if (state.error != null) ({ viewModel.go(CreateGroupRoute.Step2) }) else ({})
        else -> onClose
    }
    Scaffold(topBar = { BackTopBar(stringResource(title), back) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            when (state.route) {
                CreateGroupRoute.Step1 -> {
                    Text(stringResource(R.string.create_group_step1_subtitle))
                    // Every governance is listed. An unavailable one is dimmed, shows the "soon"
                    // badge in place of its subtitle, and has both its row click and its radio
                    // disabled, so only available ones reach pickGovernance.
                    OnymUIGovernance.entries.forEach { governance ->
                        ListItem(
                            leadingContent = { OnymGovIcon(governance, MaterialTheme.colorScheme.primary, dimmed = !governance.isAvailable) },
                            headlineContent = { Text(stringResource(governance.titleRes)) },
                            supportingContent = {
                                Text(if (governance.isAvailable) stringResource(governance.subRes) else stringResource(R.string.create_group_soon_badge))
                            },
                            trailingContent = { RadioButton(state.governance == governance, null, enabled = governance.isAvailable) },
                            modifier = Modifier.clickable(enabled = governance.isAvailable) { viewModel.pickGovernance(governance) }
                                .testTag("create_group.governance.${governance.name}"),
                        )
                    }
                    // Whether Next is enabled is decided by the view model through
                    // canAdvanceToStep2, not here.
                    Button({ viewModel.go(CreateGroupRoute.Step2) }, Modifier.fillMaxWidth().testTag("create_group.next"), enabled = state.canAdvanceToStep2) {
                        Text(stringResource(R.string.create_group_next))
                    }
                }
                CreateGroupRoute.Step2 -> {
                    // The placeholder shows generatedName while the name field is empty, and the
                    // generic placeholder string only when generatedName is blank too.
                    OutlinedTextField(
                        state.name, viewModel::setName, Modifier.fillMaxWidth().testTag("create_group.name"),
                        placeholder = { Text(state.generatedName.ifBlank { stringResource(R.string.create_group_name_placeholder) }) },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        state.invitationMessage, viewModel::setInvitationMessage, Modifier.fillMaxWidth().testTag("create_group.invitation"),
                        label = { Text(stringResource(R.string.create_group_invitation_label)) },
                        placeholder = { Text(stringResource(R.string.create_group_invitation_placeholder)) },
                    )
                    Text(stringResource(R.string.create_group_members_section), Modifier.padding(top = 16.dp))
                    // Lists the invitees already held in state, one row each, labelled by
                    // displayLabel.
                    state.invitees.forEach { invitee ->
                        ListItem(
                            headlineContent = { Text(invitee.displayLabel) },
                            supportingContent = { Text(stringResource(R.string.create_group_invitee_inbox_label)) },
                            modifier = Modifier.testTag("create_group.invitee"),
                        )
                    }
                    // Opens the paste-a-key route; returning from it goes back to Step2 through
                    // the back action above.
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.create_group_invite_by_key_row_title)) },
                        supportingContent = { Text(stringResource(R.string.create_group_invite_by_key_row_subtitle)) },
                        modifier = Modifier.clickable { viewModel.go(CreateGroupRoute.InviteByKey) }.testTag("create_group.invite_by_key"),
                    )
                    // The button's wording comes from state.createCtaLabel through ctaText, and
                    // whether it is enabled comes from canSubmit.
                    Button(viewModel::submit, Modifier.fillMaxWidth().testTag("create_group.create"), enabled = state.canSubmit) {
                        Text(ctaText(state.createCtaLabel))
                    }
                }
                CreateGroupRoute.InviteByKey -> {
                    Text(stringResource(R.string.create_group_invite_by_key_helper))
                    // The error styling and the supporting text appear only while inviteeError is
                    // non-null; otherwise supportingText is null and no message slot is shown.
                    OutlinedTextField(
                        state.inviteeInput, viewModel::setInviteeInput, Modifier.fillMaxWidth().testTag("create_group.key"),
                        placeholder = { Text(stringResource(R.string.create_group_invite_by_key_placeholder)) },
                        isError = state.inviteeError != null,
                        supportingText = state.inviteeError?.let { { Text(it, Modifier.testTag("create_group.key_error")) } },
                    )
                    // Shows the length of the input after the view model's cleaning, not the raw
                    // text length.
                    Text(stringResource(R.string.create_group_invite_by_key_count, state.inviteeInputCleanedLength))
                    // This button is not gated by any state flag; any rejection can only show up
                    // through inviteeError.
                    Button(viewModel::addInvitee, Modifier.fillMaxWidth().testTag("create_group.key_add")) {
                        Text(stringResource(R.string.create_group_invite_by_key_add))
                    }
                }
                CreateGroupRoute.Creating, CreateGroupRoute.Success -> {
                    // Turns progress into a count of finished steps: null or Validating gives 0,
                    // Anchoring 1, Proving 2 and SendingInvitations 3. Success forces 4 so that
                    // every row is ticked. For example, with Proving, rows 0 and 1 get a ✓ and row
                    // 2 gets "…".
                    val reached = when (state.progress) {
                        null, CreateGroupProgress.Validating -> 0
                        CreateGroupProgress.Anchoring -> 1
                        CreateGroupProgress.Proving -> 2
                        is CreateGroupProgress.SendingInvitations -> 3
                    }.let { if (state.route == CreateGroupRoute.Success) 4 else it }
                    // Each row's index i lines up with the counts above, so adding a step needs
                    // both lists changed together.
                    listOf(
                        R.string.create_group_step_setup to R.string.create_group_step_setup_sub,
                        R.string.create_group_step_anchor to R.string.create_group_step_anchor_sub,
                        R.string.create_group_step_admin to R.string.create_group_step_admin_sub,
                        R.string.create_group_step_invitation to R.string.create_group_step_invitation_sub,
                    ).forEachIndexed { i, (step, sub) ->
                        ListItem(
                            headlineContent = { Text(stringResource(step)) },
                            supportingContent = { Text(stringResource(sub)) },
                            trailingContent = { Text(if (i < reached) "✓" else if (i == reached && state.error == null) "…" else "") },
                            modifier = Modifier.testTag("create_group.step.$i"),
                        )
                    }
                    // Shows the exception's message, or the fallback string when the message is
                    // null.
                    state.error?.let {
                        Text(it.message ?: stringResource(R.string.create_group_error_fallback), Modifier.testTag("create_group.error"))
                    }
                    // The finish text and button appear only once createdGroup is set, and the
                    // button hands that group's id to onOpenGroup.
                    state.createdGroup?.let { group ->
                        Text(stringResource(R.string.create_group_anchored_testnet))
                        TextButton({ onOpenGroup(group.id) }, Modifier.testTag("create_group.done")) { Text(stringResource(R.string.create_group_close)) }
                    }
                }
            }
        }
    }
}

/**
 * Maps each CTA label to its string; NPeople passes its count as the format argument.
 */
@Composable
private fun ctaText(label: CreateCtaLabel): String = when (label) {
    CreateCtaLabel.Empty -> stringResource(R.string.create_group_cta_empty)
    CreateCtaLabel.OnePerson -> stringResource(R.string.create_group_cta_one_person)
    is CreateCtaLabel.NPeople -> stringResource(R.string.create_group_cta_n_people, label.count)
    CreateCtaLabel.OneOnOneAddOther -> stringResource(R.string.create_group_cta_oneonone_add)
    CreateCtaLabel.OneOnOneStart -> stringResource(R.string.create_group_cta_oneonone_start)
    CreateCtaLabel.OneOnOneTooMany -> stringResource(R.string.create_group_cta_oneonone_too_many)
}

/**
 * This when has no else, so every governance value needs a title resource here.
 */
private val OnymUIGovernance.titleRes: Int
    get() = when (this) {
        OnymUIGovernance.Tyranny -> R.string.governance_tyranny
        OnymUIGovernance.OneOnOne -> R.string.governance_oneonone
        OnymUIGovernance.Anarchy -> R.string.governance_anarchy
    }

/**
 * Gives the subtitle resource shown under available governances in Step1.
 */
private val OnymUIGovernance.subRes: Int
    get() = when (this) {
        OnymUIGovernance.Tyranny -> R.string.governance_tyranny_sub
        OnymUIGovernance.OneOnOne -> R.string.governance_oneonone_sub
        OnymUIGovernance.Anarchy -> R.string.governance_anarchy_sub
    }
