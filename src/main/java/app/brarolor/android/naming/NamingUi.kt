/*
 * Compose screens for a naming feature backed by NamingController. NamingPanel lets an identity
 * owner toggle consent, see the holder account, request a claim offer, publish it, and look up,
 * use or disavow the resolved name. Every controller call goes through a local run helper that
 * sets shared busy and error state. rememberBsnProfiles overlays resolved names onto a group's
 * member profiles while the group owner has consented, re-resolving whenever the lifecycle reaches
 * STARTED and dropping names that have expired.
 */
package app.brarolor.android.naming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle

import app.brarolor.android.group.ChatGroup
import app.brarolor.android.group.MemberProfile
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.strings.R

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
fun NamingPanel(controller: NamingController, owner: IdentityId) {
    // Consent is membership of owner.value in this collected set, so the checkbox reflects the
    // controller's state rather than a local flag.
    val enabledIds by controller.enabled.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current

    // All panel state is keyed on owner, so switching identity starts with a fresh draft, offer,
    // name, error and busy flag instead of carrying the previous owner's values over.
    val holder = remember(owner) { mutableStateOf<NamingController.Holder?>(null) }
    val accountDraft = remember(owner) { mutableStateOf("") }
    val offer = remember(owner) { mutableStateOf<JsonObject?>(null) }
    val resolved = remember(owner) { mutableStateOf<BsnNamingClient.Name?>(null) }
    val error = remember(owner) { mutableStateOf<String?>(null) }
    val busy = remember(owner) { mutableStateOf(false) }
    // Clears any old error and raises busy, which disables the action buttons until the call ends.
    // CancellationException is rethrown so leaving composition cancels quietly, while any other
    // exception shows its message or a fixed fallback text. The finally block lowers busy on
    // success and failure alike.
    fun run(block: suspend () -> Unit) {
        scope.launch {
            busy.value = true
            error.value = null
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = e.message ?: "BSN request failed"
            } finally {
                busy.value = false
            }
        }
    }

    // Loads the holder once per controller and owner pair. Until it arrives holder stays null,
    // which keeps the claim and lookup buttons disabled; a failure only records the message in
    // error.
    LaunchedEffect(controller, owner) {
        try {
            holder.value = controller.holder(owner.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message
        }
    }

    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.bsn_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.bsn_consent))

        Row {
            Checkbox(
                checked = owner.value in enabledIds,
                onCheckedChange = { controller.enable(owner.value, it) },
                modifier = Modifier.testTag("naming.enabled"),
            )
            Text(stringResource(R.string.bsn_enable))
        }

        Text(stringResource(R.string.bsn_binding))
        holder.value?.let { holder -> SelectionContainer { Text(holder.stellarAccount) } }
        TextButton(onClick = {
            uriHandler.openUri("https://atlas.names.example/bsn-np/guide/")
        }) { Text("Open Onym namespace guide") }

        // Each edit trims the draft and discards the pending offer, so the publish button can
        // never commit an offer built from an older draft.
        OutlinedTextField(
            value = accountDraft.value,
            onValueChange = { accountDraft.value = it.trim(); offer.value = null },
            enabled = !busy.value,
            label = { Text("Claim Stellar account ID or alias") },
            modifier = Modifier.testTag("naming.account"),
        )
        // Needs a loaded holder and a non-blank draft as well as no call in flight.
        Button(
            enabled = !busy.value && holder.value != null && accountDraft.value.isNotBlank(),
            onClick = {
                run {
                    offer.value = controller.proposeClaim(owner, accountDraft.value)
                }
            },
        ) { Text("Continue to publish") }

        offer.value?.let { record ->
            Text("${record.text("displayName")} @bsn.atlas.names.example")
            Text(stringResource(R.string.bsn_publish_notice))
            Button(
                enabled = !busy.value,
                onClick = {
                    run {
                        // If commit throws, the next line is skipped, so the offer stays on screen
                        // for a retry.
                        resolved.value = controller.commit(owner, record)
                        offer.value = null
                    }
                },
            ) { Text("Publish signed announcement") }
        }

        TextButton(
            enabled = !busy.value && holder.value != null,
            onClick = { run { resolved.value = controller.lookup(owner) } },
        ) { Text("Look up name") }
        resolved.value?.let { name ->
            Text(name.label)
            TextButton(
                enabled = !busy.value,
                onClick = {
                    run {
                        // Looks the name up again after useName so the displayed name follows the
                        // controller's current state.
                        controller.useName(owner, name)
                        resolved.value = controller.lookup(owner)
                    }
                },
            ) { Text("Use name") }
            // The resolved state holder itself is passed in, so the helper can change the
            // displayed name.
            TextButton(
                enabled = !busy.value,
                onClick = { run { disavowRecord(controller, owner.value, name, resolved) } },
            ) { Text(stringResource(R.string.bsn_disavow)) }
        }

        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** Member profiles with resolved BSN names applied. Names that are expired or
 * whose owner has not given consent fall back to the existing profile. */
@Composable
fun rememberBsnProfiles(
    controller: NamingController?,
    group: ChatGroup?,
): Map<String, MemberProfile> {
    // With no group this is an empty map, which is also what comes back when there is no
    // controller.
    val fallback = group?.memberProfiles.orEmpty()
    if (controller == null || group == null) return fallback
    val enabledIds by controller.enabled.collectAsStateWithLifecycle()
    val consent = group.ownerIdentityId in enabledIds
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Maps each member key to a prefixed hex string of its sending public key, the form
    // resolveMembers takes. Map equality is structural, so rebuilding this map on every
    // composition restarts the remember and effect below only when its contents change.
    val fallbackPubkeys = fallback.mapValues { "onym:key:" + BsnNamingClient.hex(it.value.sendingPubkey) }
    // Resets to empty whenever the group, owner, consent or key set changes, so names from an
    // earlier key set are not applied.
    val resolved = remember(group.id, group.ownerIdentityId, consent, fallbackPubkeys) { mutableStateOf<Map<String, BsnNamingClient.Name>>(emptyMap()) }
    val nowMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Without consent the effect ends at once, and the reset above leaves resolved empty.
    LaunchedEffect(controller, group.id, group.ownerIdentityId, consent, fallbackPubkeys, lifecycle) {
        if (!consent) return@LaunchedEffect
        // Runs the block each time the lifecycle reaches STARTED and cancels it below that, so
        // names refresh on each return to the foreground; storing the time also triggers
        // recomposition.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            nowMillis.longValue = System.currentTimeMillis()
            resolved.value = controller.resolveMembers(fallbackPubkeys)
        }
    }

    // Keeps the existing profile unless there is consent, a resolved name and a validUntil later
    // than activeAt. For example, validUntil 1000 and activeAt 1000 keep the profile, while
    // validUntil 1001 applies the label as alias.
    return fallback.mapValues { (pubKey, profile) ->
        val name = resolved.value[pubKey]
        if (!consent || name == null) profile
        else {
            // Takes the later of the stored refresh time and the current clock, so a name that
            // expired after the last refresh is still dropped on recomposition.
            val activeAt = maxOf(nowMillis.longValue, System.currentTimeMillis())
            if (name.validUntil <= activeAt) profile else profile.copy(alias = name.label)
        }
    }
}
