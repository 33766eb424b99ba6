/*
 * Drives the welcome tour of a first start against a StubDownloadHost that serves the discovery
 * provider over HTTPS; its URL and key reach the app through DiscoverySource system properties for
 * the whole class. Before each test, the application's onboarding gate is joined, and a tour
 * already completed in this process is restarted, so every test begins at the welcome page. Taps
 * go through scrolledTo, so controls below the fold are reached. The tests walk the full tour,
 * refuse and then accept a restore phrase, and bring the tour back from settings.
 */
package app.brarolor.android

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.discovery.DiscoverySource
import org.junit.AfterClass
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The welcome tour on a first start, against the stub directory provider as the recommended directory. */
@RunWith(AndroidJUnit4::class)
class OnboardingUiTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so it reads the application of the activity the rule has started.
     */
    private val dependencies get() = (compose.activity.application as OnymApplication).dependencies

    /** The tour from its start: an app whose tour was completed in an earlier test of this process brings it back. */
    @Before
    fun freshTour() = runBlocking {
        (compose.activity.application as OnymApplication).onboardingGate.join()
        // The gate is joined first, and a restart is requested only when the tour is not already
        // due.
        if (!dependencies.onboarding!!.shouldOnboard.value) dependencies.onboarding!!.requestRestart()
    }

    private fun waitFor(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(tag: String) {
        // scrolledTo brings the matching node on screen before the click.
        compose.scrolledTo(hasTestTag(tag)).performClick()
    }

    @Test
    fun aFirstStartGoesThroughTheTourToTheHomeWithTheRecommendedServices() {
        tap("onboarding.welcome.start")
        tap("onboarding.identity.continue")
        tap("onboarding.recovery.reveal")
        // The existing recovery phrase page, behind its biometric gate.
        waitFor("recovery.reveal")
        // Back leaves the recovery phrase page without revealing anything and returns to the tour.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        tap("onboarding.recovery.continue")
        // The directory may already be pinned by an earlier test in this process; the pin tap is
        // made only when it is not.
        if (compose.onAllNodes(hasTestTag("onboarding.directory.pinned")).fetchSemanticsNodes().isEmpty()) tap("onboarding.directory.pin")
        waitFor("onboarding.directory.pinned")
        tap("onboarding.directory.continue")
        tap("onboarding.notary.continue")
        // Recommended services fill the lists the user hasn't changed (an earlier test of this process may have).
        val untouched = !dependencies.nostrRelaysFlow.value.hasUserInteracted
        tap("onboarding.services.recommended")
        // Only an untouched relay list is expected to gain the recommended relay.
        if (untouched) compose.waitUntil(10_000) { dependencies.nostrRelaysFlow.value.endpoints.any { it.url == "wss://127.0.0.1:7777" } }
        tap("onboarding.moderation.continue")
        tap("onboarding.done.finish")
        // The home's settings button shows that the tour has ended.
        waitFor("chats.settings")
    }

    @Test
    fun restoreRefusesAWrongPhraseAndTakesARightOne() {
        tap("onboarding.welcome.restore")
        // Twelve identical words from the list, which the restore page must refuse with its phrase
        // message.
        compose.onNodeWithTag("onboarding.restore.phrase").performTextInput(List(12) { "abandon" }.joinToString(" "))
        tap("onboarding.restore.submit")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("That is not a valid recovery phrase.")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("onboarding.restore.phrase").performTextClearance()
        // The cleared field now gets eleven abandon words and then about, a valid twelve-word
        // phrase, so the restore goes through.
        compose.onNodeWithTag("onboarding.restore.phrase").performTextInput(List(11) { "abandon" }.joinToString(" ") + " about")
        tap("onboarding.restore.submit")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Your identity is restored")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun settingsBringsTheTourBack() {
        // Marks the tour completed once the UI is idle, so the home with its settings button
        // shows.
        compose.runOnIdle { dependencies.onboarding!!.onCompleted() }
        tap("chats.settings")
        tap("settings.open_restart_onboarding")
        tap("settings.restart_onboarding.confirm")
        // Confirming the restart brings back the tour's welcome page.
        waitFor("onboarding.welcome.start")
    }

    companion object {
        private lateinit var host: StubDownloadHost

        @BeforeClass @JvmStatic
        fun startHost() {
            // Serves the discovery stubs over HTTPS, and the provider URL built from its base
            // address points at them.
            host = StubDownloadHost("stubs/discovery", https = true)
            System.setProperty(DiscoverySource.URL_PROPERTY, "${host.baseUrl}/provider.json")
            // The app receives the key that the host reports, matching what the host serves.
            System.setProperty(DiscoverySource.KEY_PROPERTY, host.discoveryKeyHex)
        }

        @AfterClass @JvmStatic
        fun stopHost() {
            host.close()
            // Clearing both properties keeps them from reaching later test classes in the same
            // process.
            System.clearProperty(DiscoverySource.URL_PROPERTY)
            System.clearProperty(DiscoverySource.KEY_PROPERTY)
        }
    }
}
