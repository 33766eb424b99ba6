/*
 * Runs the Settings jobs through the UI of a started MainActivity, with onboarding completed
 * before each test. One test opens every settings row, waits for a tag only the destination screen
 * shows, goes back, then flips two switches and polls the preference providers. The other adds,
 * rejects and removes Nostr relays on the relays screen and checks both the repository and the
 * count shown on Settings.
 */
package app.brarolor.android

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.chain.AppNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Settings jobs as a person does them, from the home of a started app. */
@RunWith(AndroidJUnit4::class)
class SettingsUiTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun pastOnboarding() = finishOnboarding(compose.activity)

    private val dependencies get() = (compose.activity.application as OnymApplication).dependencies

    private fun openSettings() {
        // The settings entry may not be composed yet after onboarding, so this waits up to 10
        // seconds for it.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("chats.settings").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("chats.settings").performClick()
    }

    /**
     * Goes through the back dispatcher on the UI thread, the same path a system back press takes.
     */
    private fun pressBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    private fun waitFor(tag: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun everyRowOpensWhatItNamesAndTheSwitchesAreKept() {
        openSettings()
        // Each row's tag maps to a tag that only its destination screen shows.
        mapOf(
            "settings.manage_relayer" to "relayer.refresh",
            "settings.open_nostr_relays" to "nostr.run_your_own",
            "settings.open_blossom_servers" to "blossom.run_your_own",
            "settings.identities" to "identities.add",
            "settings.manage_anchors" to "anchors.network.testnet",
            "settings.open_backup" to "recovery.reveal",
            "settings.open_about" to "about.credits",
        ).forEach { (row, shown) ->
            compose.scrolledTo(hasTestTag(row)).performClick()
            waitFor(shown)
            pressBack()
            compose.scrolledTo(hasTestTag(row))
        }
        compose.scrolledTo(hasTestTag("settings.use_mainnet")).performClick()
        compose.scrolledTo(hasTestTag("settings.send_read_receipts")).performClick()
        // Polled because the clicks return before the preferences are written; the expected values
        // mean both switches flipped from testnet and from receipts on.
        compose.waitUntil(5_000) { dependencies.networkPreferenceProvider.current() == AppNetwork.Mainnet }
        compose.waitUntil(5_000) { !dependencies.readReceiptsPreferenceProvider.current() }
    }

    @Test
    fun nostrRelaysTakeTwoRefuseAMalformedOneAndLoseOne() {
        openSettings()
        compose.scrolledTo(hasTestTag("settings.open_nostr_relays")).performClick()
        waitFor("nostr.draft")
        // The baseline count can include relays left by defaults or earlier tests, so every check
        // is relative to it.
        val before = dependencies.nostrRelaysRepository.currentEndpoints().size
        // The https address has the wrong scheme, so only two of the three may be accepted.
        for (url in listOf("wss://one.relay.test", "wss://two.relay.test", "https://not.a.relay.test")) {
            compose.onNodeWithTag("nostr.draft").performTextInput(url)
            compose.onNodeWithTag("nostr.add").performScrollTo().performClick()
            compose.waitForIdle()
        }
        // With before = 3, the list must reach 5.
        compose.waitUntil(5_000) { dependencies.nostrRelaysRepository.currentEndpoints().size == before + 2 }
        compose.onNodeWithTag("nostr.draft").assertExists()
        assertFalse(compose.onAllNodes(hasText("Enter a full wss:// address with a host.")).fetchSemanticsNodes().isEmpty())
        compose.onAllNodesWithTag("nostr.remove")[before].performClick()
        compose.waitUntil(5_000) { dependencies.nostrRelaysRepository.currentEndpoints().size == before + 1 }
        assertEquals("wss://two.relay.test", dependencies.nostrRelaysRepository.currentEndpoints().last().url)
        pressBack()
        waitFor("settings.open_nostr_relays")
        compose.onNodeWithTag("settings.open_nostr_relays").assertExists()
        // The Settings row must now show the count, for example 4 when before is 3.
        assertFalse(compose.onAllNodes(hasText("${before + 1}")).fetchSemanticsNodes().isEmpty())
    }
}
