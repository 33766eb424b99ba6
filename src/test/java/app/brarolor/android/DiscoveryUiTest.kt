/*
 * Drives Discovery in settings against an HTTPS directory host. A tampered provider is refused,
 * and another is added and lists five entries. Its relay is then consented to from the Nostr
 * relays screen, and finally the provider is removed together with its entries. The assertions
 * read the app's discovery state and relay flow directly as well as the screen.
 */
package app.brarolor.android

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Settings → Discovery and a catalog service's consent, as a person does them, against the stub directory provider. */
@RunWith(AndroidJUnit4::class)
class DiscoveryUiTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun pastOnboarding() = finishOnboarding(compose.activity)

    /**
     * The host starts when the test instance is created and is closed after each test.
     */
    private val host = StubDownloadHost("stubs/discovery", https = true)

    private val dependencies get() = (compose.activity.application as OnymApplication).dependencies

    @After
    fun tearDown() = host.close()

    private fun tap(tag: String) {
        compose.scrolledTo(hasTestTag(tag)).performClick()
    }

    private fun pressBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun aProviderIsAddedItsRelayConsentedToAndTheProviderRemoved() {
        tap("chats.settings")
        tap("settings.open_discovery")
        tap("discovery.add")
        compose.onNodeWithTag("discovery.add.url").performTextInput("${host.baseUrl}/tampered/provider.json")
        tap("discovery.add.fetch")
        // The tampered manifest must show the failed marker before the field is cleared for the
        // other URL.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("discovery.add.failed")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("discovery.add.url").performTextClearance()
        compose.onNodeWithTag("discovery.add.url").performTextInput("${host.baseUrl}/other/provider.json")
        tap("discovery.add.fetch")
        tap("discovery.add.confirm")
        // Confirming adds the provider's five entries, counted by their attribution.
        compose.waitUntil(10_000) { dependencies.discovery!!.stateFlow.value.entries.count { it.attribution.providerId == OTHER } == 5 }
        pressBack()
        tap("settings.open_nostr_relays")
        tap("settings.catalog_entry")
        tap("consent.accept")
        // Accepting consent adds the provider's relay, found by its URL, to the app's relay list.
        compose.waitUntil(10_000) { dependencies.nostrRelaysFlow.value.endpoints.any { it.url == "wss://127.0.0.1:7777" } }
        pressBack()
        pressBack()
        tap("settings.open_discovery")
        // The provider row is found by its id shown as text and scrolled into view before tapping.
        compose.onNodeWithText(OTHER).performScrollTo().performClick()
        tap("discovery.remove.confirm")
        compose.waitUntil(10_000) { dependencies.discovery!!.stateFlow.value.sources.none { it.providerId == OTHER } }
        // Removing the source also removes every entry attributed to it.
        assertEquals(0, dependencies.discovery!!.stateFlow.value.entries.count { it.attribution.providerId == OTHER })
    }

    private companion object {
        const val OTHER = "onym:provider:other"
    }
}
