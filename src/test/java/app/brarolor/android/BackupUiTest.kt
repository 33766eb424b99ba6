/*
 * Drives Device backup against a directory host served over HTTPS and a backup vendor whose log
 * lines the tests read to count stored and erased snapshots. Every test reaches the vendor through
 * openVendor, which pins the directory, accepts consent when a catalog entry is offered, and opens
 * the vendor screen. enrol then accepts the shown terms and waits for the first backup. Setup
 * clears the backup state shared within the process, and both servers are closed after each test.
 */
package app.brarolor.android

import androidx.datastore.preferences.core.edit
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.brarolor.android.backup.DataStorePreferencesBackupStateStore
import app.brarolor.android.chats.ChatMessage
import app.brarolor.android.chats.MessageDirection
import app.brarolor.android.chats.MessageStatus
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Settings → Device backup, as a person uses it, against the stub directory provider and the stub backup vendor. */
@RunWith(AndroidJUnit4::class)
class BackupUiTest {
    private val directory = StubDownloadHost("stubs/discovery", https = true)
    /**
     * The vendor URL is set as the field is initialised, which happens before the activity rule
     * starts the app.
     */
    private val vendor = StubBackupVendor().also { System.setProperty("onym.backup.url", it.baseUrl) }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val application get() = compose.activity.application as OnymApplication

    /**
     * The app's stores are one per process, and a test class runs in one process: an earlier test's
     * enrolment is cleared here, and its consent, which stays (see [openVendor]), had the vendor
     * composed at start with the earlier test's vendor address, so it is composed again with this one's.
     */
    @Before
    fun pastOnboardingWithNoEnrolment() {
        finishOnboarding(compose.activity)
        runBlocking {
            application.backupDataStore.edit { it.clear() }
            application.dependencies.refreshBackupVendors()
            application.dependencies.backupVendors.value = emptyList()
            application.dependencies.refreshBackupVendors()
        }
    }

    @After
    fun tearDown() {
        directory.close()
        vendor.close()
    }

    private fun tap(tag: String) {
        // Waits until the tag shows or a scrollable list exists, so scrolledTo can bring an
        // offscreen node into view.
        compose.waitUntil(30_000) { shows(tag) || compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.scrolledTo(hasTestTag(tag)).performClick()
    }

    private fun shows(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    private fun see(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for a vendor log line ending in exactly this count, so each call after a further
     * backup asks for the next number.
     */
    private fun stored(count: Int) = compose.waitUntil(30_000) { vendor.log.any { it.endsWith(": $count snapshot(s)") } }

    /** Pins the directory, consents to its backup vendor from Device backup and opens the vendor. */
    private fun openVendor() {
        tap("chats.settings")
        tap("settings.open_discovery")
        tap("discovery.add")
        compose.onNodeWithTag("discovery.add.url").performTextInput("${directory.baseUrl}/provider.json")
        tap("discovery.add.fetch")
        tap("discovery.add.confirm")
        // The confirm button disappearing marks that the directory was pinned, before going back
        // to settings.
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("discovery.add.confirm")).fetchSemanticsNodes().isEmpty() }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        tap("settings.device_backup")
        compose.waitUntil(30_000) { shows("settings.catalog_entry") || shows("backup.vendor") }
        // Consent persists across tests in the process, so the catalog entry appears only when no
        // earlier test accepted it; otherwise the vendor row is already there.
        if (shows("settings.catalog_entry")) {
            tap("settings.catalog_entry")
            tap("consent.accept")
            compose.waitUntil(30_000) { shows("consent.done") }
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        }
        tap("backup.vendor")
    }

    private fun enrol() {
        tap("backup.settings.enrol")
        // The terms' digest must be on screen before accepting, which is the check that the shown
        // terms are the verified ones.
        see("sha256:9a3a32e1b1f07940bcdd1b20fee5d2e7552f98f66d5112c56d3cc20cebb898aa")
        tap("backup.enrolment.accept")
        see("Last backup")
    }

    /**
     * Reads the persisted backup state straight from the shared DataStore, without going through
     * the UI.
     */
    private fun state() = runBlocking { DataStorePreferencesBackupStateStore(application.backupDataStore, "onym:component:backup").load() }

    @Test
    fun enrollingShowsTheVerifiedTermsAndRunsTheFirstBackup() {
        openVendor()
        see("Not set up")
        enrol()
        stored(1)
    }

    @Test
    fun aVendorNotEnrolledSaysSoThenBackUpNowAndBackUpAllEachStoreASnapshot() {
        openVendor()
        tap("backup.settings.back_up_now")
        see("This operator is not set up for backup yet.")
        enrol()
        tap("backup.settings.back_up_now")
        // Enrolment's first backup was snapshot 1, so the manual backup is 2 and Back up all is 3.
        stored(2)
        tap("backup.back")
        tap("backup.back_up_all")
        stored(3)
    }

    @Test
    fun theLatestSnapshotRestoresGroupsAndMessagesOntoAWipedDevice() {
        val dependencies = application.dependencies
        val owner = dependencies.identityRepository.currentIdentityId.value!!
        val groupId = runBlocking { seedGroup(dependencies, "Team") }
        runBlocking {
            dependencies.messageRepository.append(
                ChatMessage(UUID.randomUUID(), groupId, owner, "00", "Hello", 1L, MessageDirection.OUTGOING, MessageStatus.DELIVERED),
            )
        }
        openVendor()
        enrol()
        runBlocking { wipeChats(application) }
        // After the wipe the group lookup returns null, so it is the restore that brings the group
        // back.
        assertEquals(null, dependencies.groupRepository.findForOwner(owner, groupId))
        tap("backup.settings.restore")
        tap("backup.restore.confirm")
        see("1 groups and 1 messages came back.")
        assertEquals("Team", dependencies.groupRepository.findForOwner(owner, groupId)?.name)
        assertEquals(listOf("Hello"), runBlocking { dependencies.messageRepository.search("Hello") }.map { it.body })
    }

    @Test
    fun erasingMakesTheVendorForgetTheSnapshotsAndKeepsTheReceipt() {
        openVendor()
        enrol()
        tap("backup.settings.erase")
        tap("backup.erase.confirm")
        see("Nothing uploaded yet")
        assertTrue(vendor.log.any { it.startsWith("[backup vendor] erased 1 snapshot(s)") })
        // The receipt stays in local state even though the vendor dropped the snapshot.
        assertNotNull(state()?.erasureReceipt)
        tap("backup.settings.restore")
        tap("backup.restore.confirm")
        see("This operator holds no snapshot for you.")
    }

    @Test
    fun anOpportunisticBackupRunsOnWifiWhileChargingAndNotOtherwise() {
        openVendor()
        enrol()
        // A day and more since the last backup, as the schedule asks.
        runBlocking {
            DataStorePreferencesBackupStateStore(application.backupDataStore, "onym:component:backup")
                .save(state()!!.copy(lastSuccessAtEpochSeconds = System.currentTimeMillis() / 1000 - 3 * 86_400))
        }
        // Moving the activity to CREATED and back to RESUMED gives the app a fresh resume. The
        // first time, before plugIn, the count must stay at the enrolment's single snapshot.
        val reopen = { compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED) }
        reopen()
        // A fixed pause gives any backup that should not run the time to reach the log before the
        // count is checked.
        Thread.sleep(2_000)
        compose.waitForIdle()
        assertEquals(1, vendor.log.count { it.contains(" stored ") })
        // After plugIn, the next resume must produce a second snapshot.
        plugIn(compose.activity)
        reopen()
        stored(2)
    }
}
