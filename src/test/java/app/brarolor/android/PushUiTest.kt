/*
 * Drives the push-notification switch in Settings of a started MainActivity and checks the outcome
 * against a stub push gateway process that the companion starts once for the whole class. The
 * gateway's URL reaches the app through the onym.push.url system property, and each test polls the
 * gateway's registration for the device's current token until it holds the expected content or is
 * gone. onServedRelay swaps the app's relays for one local relay during a test and puts them back
 * afterwards, and stopApp cancels the application scope after every test.
 */
package app.brarolor.android

import android.Manifest
import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.push.PushRegistrationState
import app.brarolor.android.transport.nostr.NostrRelayEndpoint
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The push jobs, against the stub push gateway. */
@RunWith(AndroidJUnit4::class)
class PushUiTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun pastOnboarding() = finishOnboarding(compose.activity)

    /**
     * Getters rather than stored values, so each one reads the application of the activity the
     * rule currently holds; push!! throws when the dependencies carry no push component.
     */
    private val app get() = compose.activity.application as OnymApplication
    private val dependencies get() = app.dependencies
    private val push get() = dependencies.push!!

    /**
     * Polls the condition until it is true, failing the test after 10 seconds.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    private fun toggle() {
        // waitForIdle lets the click's recomposition and any permission request it triggers settle
        // before the caller answers them.
        compose.scrolledTo(hasTestTag("settings.push")).performClick()
        compose.waitForIdle()
    }

    private fun openSettingsAndToggle() {
        // The settings entry on the chats home may not be composed yet right after onboarding, so
        // it is waited for before the click.
        waitFor(hasTestTag("chats.settings"))
        compose.onNodeWithTag("chats.settings").performClick()
        toggle()
    }

    private fun waitFor(matcher: SemanticsMatcher) = until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** What the gateway holds for this device, null when nothing. */
    private fun held(): String? = gatewayCall("GET")

    /**
     * Registrations are keyed by the token PushTokenRelay last published; a 404 maps to null, and
     * any other status returns the body text.
     */
    private fun gatewayCall(method: String): String? =
        (URL("$gatewayUrl/v1/registrations/${PushTokenRelay.tokens.value}").openConnection() as HttpURLConnection).run {
            requestMethod = method
            if (responseCode == 404) null else inputStream.bufferedReader().readText()
        }

    /** The tests' apps share a process: each one's work stops with its test. */
    @After
    fun stopApp() = app.applicationScope.cancel()

    /**
     * Runs [job] with the app's relays on a stand-in relay alone, which the gateway reaches (earlier
     * tests may have left others), then puts them back.
     */
    private fun onServedRelay(job: () -> Unit) = StubNostrRelay().use { relay ->
        val relays = dependencies.nostrRelaysRepository
        // Snapshot taken before anything is removed, so the finally block can restore exactly
        // these endpoints.
        val others = relays.currentEndpoints()
        runBlocking { relay.serve(dependencies); others.forEach { relays.removeEndpoint(it.url) } }
        try {
            job()
        } finally {
            // The earlier endpoints go back before restore, which re-adds the closed port and
            // drops the served relay's URL.
            runBlocking { others.forEach { relays.addEndpoint(it) }; relay.restore(dependencies) }
        }
    }

    /**
     * Grants the permission on the application shadow directly, with no request dialog answered.
     */
    private fun grant() = shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun grantedPushRegistersEachIdentityOnTheRelaysAndFollowsANewIdentity() = onServedRelay {
        openSettingsAndToggle()
        // single() fails unless the switch asked for exactly one permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())
        answerPermissionRequest(compose.activity, granted = true)
        until { push.registrationState.value == PushRegistrationState.Registered }
        val identities = dependencies.identityRepository.identities
        // Splitting on the marker yields one more part than it has occurrences: a body with two
        // inboxTag entries splits into 3 parts, matching two identities.
        until { held()!!.split("inboxTag").size - 1 == identities.value.size }
        assertTrue(dependencies.nostrRelaysRepository.currentEndpoints().all { held()!!.contains(it.url) })
        // Adding an identity must raise the registered count by one, which the next wait checks.
        runBlocking { dependencies.identityRepository.add(null, "Work") }
        until { held()!!.split("inboxTag").size - 1 == identities.value.size }
        toggle()
        // Turning the switch off must delete the registration, so the gateway answers 404.
        until { held() == null }
    }

    @Test
    fun deniedPushStaysOffAndASilencedChannelIsPointedTo() {
        openSettingsAndToggle()
        answerPermissionRequest(compose.activity, granted = false)
        compose.waitForIdle()
        // A denied request must leave the stored enabled flag false.
        assertFalse(runBlocking { push.enabledFlow.first() })
        compose.activity.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel("messages").importance = NotificationManager.IMPORTANCE_NONE
        toggle()
        // The second toggle asks again; with the channel at IMPORTANCE_NONE, the blocked-channel
        // row is expected to appear.
        answerPermissionRequest(compose.activity, granted = true)
        compose.scrolledTo(hasTestTag("settings.push_channel_blocked")).performClick()
        // The intent the app launched, which Robolectric records instead of opening it.
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.action)
        assertEquals("messages", opened.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }

    @Test
    fun aRefusedRegistrationFailsRetriesAndGivesWayToTheNextRelays() = onServedRelay {
        grant()
        // Added next to the served relay; while it is present, registration is expected to be
        // refused.
        val local = NostrRelayEndpoint.custom("wss://127.0.0.1:7777")
        runBlocking { dependencies.nostrRelaysRepository.addEndpoint(local) }
        openSettingsAndToggle()
        // The retry message must show first, then the final failure once retries are spent.
        waitFor(hasText("Activation failed; trying again."))
        waitFor(hasText("Activation failed. Check the connection and switch it on again."))
        assertEquals(null, held())
        // Removing the endpoint leaves only the served relay, after which registration must
        // succeed.
        runBlocking { dependencies.nostrRelaysRepository.removeEndpoint(local.url) }
        until { push.registrationState.value == PushRegistrationState.Registered }
        toggle()
        until { held() == null }
    }

    @Test
    fun aRevokedRegistrationIsMadeAgainOnOpen() = onServedRelay {
        grant()
        openSettingsAndToggle()
        until { held() != null }
        gatewayCall("DELETE")
        // CREATED and back to RESUMED takes the activity through stop and resume, as leaving and
        // reopening the app does.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        until { held() != null }
        toggle()
        until { held() == null }
    }

    companion object {
        private lateinit var gateway: Process
        private lateinit var gatewayUrl: String

        @BeforeClass
        @JvmStatic
        fun startGateway() {
            // Port 0 makes the gateway pick a free port; it announces it as "listening <port>" on
            // its first output line, and its stderr is discarded.
            gateway = ProcessBuilder("java", "stubs/PushGateway.java", "serve", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // readLine blocks until the gateway has printed its port, so the URL is set before any
            // test runs.
            gatewayUrl = "http://127.0.0.1:" + gateway.inputStream.bufferedReader().readLine().removePrefix("listening ")
            System.setProperty("onym.push.url", gatewayUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopGateway() {
            System.clearProperty("onym.push.url")
            gateway.destroy()
        }
    }
}
