/*
 * Checks OnboardingGate.shouldOnboard, which decides from the OnboardingStore flags, and from a
 * callback telling whether the user already exists, whether onboarding should show.
 */
package app.brarolor.android.onboarding

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The start's decision: a new user onboards, a completed tour or an existing user goes home, a restart brings it back. */
class OnboardingGateTest {
    /**
     * The DataStore runs on this scope, which is cancelled after each test so no store work
     * outlives it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store = OnboardingStore(
        PreferenceDataStoreFactory.create(scope = scope) { File(Files.createTempDirectory("onboarding").toFile(), "o.preferences_pb") },
    )

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun firstStartOnboardsSecondStartGoesHomeAndARestartBringsItBack() = runBlocking {
        assertEquals(true, OnboardingGate.shouldOnboard(store) { false })
        store.markCompleted()
        assertEquals(false, OnboardingGate.shouldOnboard(store) { false })
        store.requestRestart()
        // A requested restart brings onboarding back even for an existing user.
        assertEquals(true, OnboardingGate.shouldOnboard(store) { true })
    }

    @Test
    fun anExistingUserWhoNeverSawTheTourIsMarkedDone() = runBlocking {
        // An existing user skips onboarding and is marked completed, so the next call says no even
        // when the callback reports no user.
        assertEquals(false, OnboardingGate.shouldOnboard(store) { true })
        assertEquals(false, OnboardingGate.shouldOnboard(store) { false })
    }
}
