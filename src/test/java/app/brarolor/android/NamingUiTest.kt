/*
 * Exercises the naming panel of identity detail against a StubNamingHost, which the companion
 * starts once per class and hands to the app through the onym.naming.url system property. Each
 * test adds a named identity from the home and opens its detail, then claims a label and publishes
 * it through the claim helper. Results are checked both on screen and by looking names up directly
 * through the app's naming dependency, while tap waits for buttons to come back enabled between
 * requests. The tests cover claiming and renewing a name, disavowing it and removing its identity,
 * and a claimed name standing in for a member's alias in a shared group.
 */
package app.brarolor.android

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.identity.IdentityId
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The naming panel of identity detail as a person uses it, against the stub naming service. */
@RunWith(AndroidJUnit4::class)
class NamingUiTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun pastOnboarding() = finishOnboarding(compose.activity)

    /**
     * A getter, so it resolves the dependencies of the activity the rule has started.
     */
    private val naming get() = (compose.activity.application as OnymApplication).dependencies.naming

    /**
     * A substring match, so it also finds texts where the wanted text is only a part, such as a
     * label with its suffix.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** Taps [text] once it is enabled: the panel disables its buttons while a request runs. */
    private fun tap(text: String) {
        // Waits for a node that both shows the text and is enabled; onNodeWithText then fails if
        // more than one node shows exactly that text.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * Asks the naming dependency directly, bypassing the screen; the second test expects null once
     * a name is disavowed.
     */
    private fun lookup(owner: String) = runBlocking { naming.lookup(IdentityId(owner)) }

    /** From the home, through the identities list, to a new identity's detail; it is the active one. */
    private fun openNewIdentity(name: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("chats.identity")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("chats.identity").performClick()
        // The add form gets only a name; the new identity becomes the active one, and its row is
        // opened by that name.
        compose.onNodeWithTag("identities.add").performScrollTo().performClick()
        compose.onNodeWithTag("identities.add.name").performTextInput(name)
        compose.onNodeWithTag("identities.add.confirm").performClick()
        waitForText(name)
        compose.onNodeWithText(name).performClick()
    }

    /** Opts in, claims [label] and publishes its signed announcement. */
    private fun claim(label: String) {
        // The toggle opts the identity in before the account field is filled.
        compose.onNodeWithTag("naming.enabled").performScrollTo().performClick()
        compose.onNodeWithTag("naming.account").performScrollTo().performTextInput(label)
        tap("Continue to publish")
        // The claimed label is shown with an @bsn suffix before it is published.
        waitForText("$label @bsn")
        tap("Publish signed announcement")
        // The Use name button appears once the announcement has been published.
        waitForText("Use name")
    }

    @Test
    fun claimsLooksUpAndUsesANameForTheActiveIdentityOnly() {
        openNewIdentity("Ada")
        claim("ada")
        // Only the new identity has opted in at this point, so single() gives its owner string,
        // and it fails if any other identity is enabled.
        val owner = naming.enabled.value.single()
        val published = lookup(owner)!!
        assertEquals("ada", published.label)
        tap("Look up name")
        tap("Use name")
        // Using the name announces it again, which renews it.
        compose.waitUntil(10_000) { lookup(owner)!!.validUntil > published.validUntil }
        // Back to the list and into the other identity, shown as Unnamed identity; its panel asks
        // for it to be activated first, so naming works only for the active identity.
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        tap("Unnamed identity")
        waitForText("Activate this identity first")
    }

    @Test
    fun aDisavowedNameStopsResolvingAndRemovalDropsTheNamingState() {
        openNewIdentity("Grace")
        claim("grace")
        val owner = naming.enabled.value.single()
        tap("Disavow name")
        // Disavowing removes the Use name button, and after that the lookup must return null.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Use name")).fetchSemanticsNodes().isEmpty() }
        assertNull(lookup(owner))
        compose.onNodeWithTag("identity_detail.delete").performScrollTo().performClick()
        compose.onNodeWithTag("identity_detail.delete.typename").performTextInput("Grace")
        compose.onNodeWithTag("identity_detail.delete.confirm").performClick()
        // Its listeners, naming's among them, run before the identity is wiped and leaves the list.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Grace")).fetchSemanticsNodes().isEmpty() }
        // Removal clears both the in-memory enabled set and the saved preference keyed by the
        // owner string.
        assertFalse(owner in naming.enabled.value)
        assertFalse(compose.activity.getSharedPreferences("app.brarolor.android.naming_prefs", 0).contains(owner))
    }

    @Test
    fun aMembersClaimedNameStandsForItsAliasInTheGroup() {
        openNewIdentity("Lin")
        claim("lin")
        val lin = naming.enabled.value.single()
        val dependencies = (compose.activity.application as OnymApplication).dependencies
        // Another identity, opted in but with no name, views the group they share.
        val viewer = dependencies.identityRepository.identities.value.first { it.id.value != lin }.id
        runBlocking {
            // The viewer is made active and opted in, with no label claimed, before the group is
            // seeded.
            dependencies.identityRepository.select(viewer)
            naming.enable(viewer.value, true)
            seedGroup(dependencies, "Names")
        }
        // Two backs leave the detail and the list for the home, where the Names group row is.
        repeat(2) { compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() } }
        tap("Names")
        compose.onNodeWithTag("thread.members").performClick()
        // hasText matches whole texts and case-sensitively, so the claimed lin is told apart from
        // the identity's own name Lin, which must not appear.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("lin")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodes(hasText("Lin")).fetchSemanticsNodes().isEmpty())
    }

    companion object {
        private lateinit var host: StubNamingHost

        @BeforeClass @JvmStatic
        fun startHost() {
            // Runs in @BeforeClass, which comes before the rule starts any activity of this class,
            // so every test's app reads the same host address.
            host = StubNamingHost()
            System.setProperty("onym.naming.url", host.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopHost() {
            host.close()
            // Clearing the property keeps this host's address from reaching later test classes in
            // the same process.
            System.clearProperty("onym.naming.url")
        }
    }
}
