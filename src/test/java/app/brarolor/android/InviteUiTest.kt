/*
 * Walks an admin and then a joiner through invite links in one long test, against a
 * StubNostrRelay. Setup waits for an identity, skips onboarding, hands the app's dependencies to
 * the relay and seeds a group named Team; teardown restores those dependencies and closes the
 * relay. The test reads the shown link from its node's semantics, decodes it with IntroCapability
 * to look its key up in the join store, and checks revocation both on screen and in that store. It
 * then feeds QR frames to StandInCamera and follows one join request until the admin declines it.
 */
package app.brarolor.android

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.group.IntroCapability
import app.brarolor.android.group.StandInCamera
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 3: the admin shares, copies, rotates and revokes invite links; a joiner opens one and scans one. */
@RunWith(AndroidJUnit4::class)
class InviteUiTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * serve in setup and restore in teardown are both called with the same dependencies.
     */
    private val relay = StubNostrRelay()
    /**
     * A getter, so it reads the application of whichever activity the rule has started, rather
     * than being read before the activity exists.
     */
    private val deps get() = (compose.activity.application as OnymApplication).dependencies

    @Before
    fun aGroup() {
        runBlocking {
            // Onboarding and seeding need a loaded identity, so setup first waits up to ten
            // seconds for a non-empty list.
            withTimeout(10_000) { deps.identityRepository.identities.first { it.isNotEmpty() } }
            finishOnboarding(compose.activity)
            relay.serve(deps)
            // Seeds a group named Team; the only chats.row the test opens later is expected to be
            // this group.
            seedGroup(deps, "Team")
        }
    }

    @After
    fun stopRelay() = runBlocking {
        relay.restore(deps)
        relay.close()
    }

    /**
     * Searches the unmerged tree, so tags on children whose semantics merge into a parent are
     * still found.
     */
    private fun waitFor(tag: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The Text property holds a list of annotated strings, and joining them gives the link as
     * shown; fetchSemanticsNode throws if the node is absent.
     */
    private fun shownLink(): String = compose.onNodeWithTag("share_invite.link").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")

    /**
     * Decodes a link back to its intro public key, which is the key the join store is looked up
     * by.
     */
    private fun keyOf(link: String) = IntroCapability.decode(link).introPublicKey

    /**
     * Pops one screen, calling the back dispatcher on the UI thread.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun sharesRotatesAndRevokesLinksThenScansAndOpensOne() {
        waitFor("chats.row")
        compose.onNodeWithTag("chats.row").performClick()
        compose.onNodeWithTag("thread.members").performClick()
        compose.onNodeWithTag("members.invite").performClick()
        waitFor("share_invite.link")
        val first = shownLink()
        compose.onNodeWithTag("share_invite.copy").performClick()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(first, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Rotating revokes the shown link for a new one.
        compose.onNodeWithTag("share_invite.rotate").performClick()
        compose.onNodeWithTag("share_invite.rotate_confirm").performClick()
        // Rotation is confirmed in a dialog, and the wait ends once the shown link differs from
        // the first.
        compose.waitUntil(15_000) { shownLink() != first }
        val store = deps.joins!!.introKeyStore
        // find must still return the first key, now marked revoked; the !! fails the test if the
        // key is gone.
        assertTrue(runBlocking { store.find(keyOf(first))!!.revoked })
        // Opened again, the screen shows a new link and lists the others: one revoked, one to revoke.
        val second = shownLink()
        back()
        compose.onNodeWithTag("members.invite").performClick()
        // Reopening the share screen creates yet another link; runCatching covers the moment the
        // link node has not appeared yet.
        compose.waitUntil(15_000) { runCatching { shownLink() }.getOrNull().let { it != null && it != second } }
        val third = shownLink()
        // Revoke buttons are tagged with the key in lowercase hex, two digits per byte; for
        // example, bytes 0x0a and 0xff give 0aff.
        val secondHex = keyOf(second).joinToString("") { "%02x".format(it) }
        compose.onNodeWithTag("share_invite.revoke.$secondHex").performScrollTo().performClick()
        compose.onNodeWithTag("share_invite.revoke_confirm").performClick()
        // With no active link left among the others, their section goes.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("share_invite.links")).fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { store.find(keyOf(second))!!.revoked })
        // The three backs return from the share screen through the members list and the thread to
        // the home, where the scan button is.
        back()
        back()
        back()
        // A code that is no invite is refused; the live link, scanned, is confirmed and its join request reaches the admin.
        compose.onNodeWithTag("chats.scan").performClick()
        waitFor("scan.root")
        // A readable QR holding a plain web address is no invite, so the scan screen shows its
        // refusal and stays open for the next frame.
        StandInCamera.feed(qrFrame("https://example.org"))
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("That code isn't an Onym invite")).fetchSemanticsNodes().isNotEmpty() }
        // The third link was never revoked, so scanning it leads on to the join confirmation.
        StandInCamera.feed(qrFrame(third))
        waitFor("join_confirm.send")
        compose.onNodeWithTag("join_confirm.label").performTextInput("Sam")
        compose.onNodeWithTag("join_confirm.send").performClick()
        waitFor("pending_chat.waiting")
        // The request reaches the admin side through the relay and shows up in the approver's
        // pending list.
        compose.waitUntil(15_000) { deps.joins!!.approver.pending.value.isNotEmpty() }
        // The admin declines it in the group's thread.
        val requestId = deps.joins!!.approver.pending.value.single().requestId
        // Back from the pending chat to the home, then into the group's thread, where the request
        // is shown with its decline button.
        back()
        compose.onNodeWithTag("chats.row").performClick()
        compose.onNodeWithTag("chat_thread.join_request.decline.$requestId").performClick()
        // Declining empties the pending list, and that is the last check of the test.
        compose.waitUntil(15_000) { deps.joins!!.approver.pending.value.isEmpty() }
    }
}
