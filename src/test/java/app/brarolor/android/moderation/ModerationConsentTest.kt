/*
 * Runs ModerationRepository and ChatReporting against two stub processes: an enforcement backend,
 * and a moderation authority that is given the backend's URL so the cases it opens reach it. Each
 * test builds repositories around fresh Ed25519 keys and temporary preference stores, then
 * consents to an authority from the list the authority stub publishes. The tests check
 * registration and switching, report filing and its duplicate guard, the case notice a gate check
 * shows for the accused key, and a single appeal. Both processes are started as fields, so JUnit's
 * fresh instance per test gives each test its own pair, which is stopped after the test.
 */
package app.brarolor.android.moderation

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import app.brarolor.android.chain.SepGroupType
import app.brarolor.android.chain.SepTier
import app.brarolor.android.chats.ChatMessage
import app.brarolor.android.chats.ChatReporting
import app.brarolor.android.chats.MessageDirection
import app.brarolor.android.chats.MessageStatus
import app.brarolor.android.chats.ReportClassesOutcome
import app.brarolor.android.chats.ReportSubmitOutcome
import app.brarolor.android.chats.ReportableMessageFactory
import app.brarolor.android.group.ChatGroup
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.messageModerationProof
import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ModerationConsentTest {
    /**
     * Keeps mandate records in memory so the test can see what the repository saved, for instance
     * after a purge.
     */
    private class MemoryMandates : MandateStore {
        var records = emptyList<MandateRecord>()
        override suspend fun load() = records
        override suspend fun save(records: List<MandateRecord>) {
            this.records = records
        }
    }

    /**
     * Signs with a random Ed25519 key made per instance. Its key id comes from the public key
     * through keyReference, so two KeySigners stand for two different users.
     */
    private class KeySigner : ModerationSigner {
        val key = Ed25519PrivateKeyParameters(SecureRandom())
        override suspend fun userKeyId() = keyReference(key.generatePublicKey().encoded)
        override suspend fun sign(message: ByteArray): ByteArray =
            Ed25519Signer().run { init(true, key); update(message, 0, message.size); generateSignature() }
    }

    // The backend first: the authority tells it of the cases it opens.
    private val backend = ProcessBuilder("java", "stubs/EnforcementBackend.java", "serve", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
    /**
     * Reading the stub's first line blocks until the backend is listening, so the authority
     * started next is given a live URL.
     */
    private val backendUrl = "http://127.0.0.1:" + backend.inputStream.bufferedReader().readLine().removePrefix("listening ") + "/v1"
    private val authority = ProcessBuilder("java", "stubs/ModerationAuthority.java", "serve", "0", backendUrl)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    private val stubs = listOf(authority, backend)
    /**
     * The authority's port line is read only here, after both processes have started; index 0 is
     * the authority and index 1 the backend.
     */
    private val urls = listOf("http://127.0.0.1:" + authority.inputStream.bufferedReader().readLine().removePrefix("listening "), backendUrl)
    private val authorities = HttpKnownAuthoritiesFetcher(urls[0] + "/authorities.json")

    /** A repository of [signer]'s mandates, reports and appeals, each in a store of its own. */
    private fun repository(signer: ModerationSigner, mandates: MandateStore = MemoryMandates()): ModerationRepository {
        // Each repository gets its own temporary preferences file, shared by its report-filing and
        // case-submission stores, so one repository's filings are not seen by another.
        val prefs = PreferenceDataStoreFactory.create { File(Files.createTempDirectory("moderation").toFile(), "m.preferences_pb") }
        return ModerationRepository(
            mandates, signer, OkHttpAuthorityManifestFetcher(), OkHttpAuthorityClient(), OkHttpEnforcementBackendClient(backendUrl),
            DataStorePreferencesReportFilingStore(prefs), DataStorePreferencesCaseSubmissionStore(prefs), authorities,
        )
    }

    /**
     * [accused] writes "buy now" to a group, the reporter consented to authority-one files it as
     * spam; the case's id, with the reporter's flow, the accused's repository and the filing's outcomes.
     */
    private suspend fun reportSpam(accused: KeySigner, reporting: ChatReporting): List<ReportSubmitOutcome> {
        // A tyranny group whose id matches the group id the message names, with empty keys, is
        // enough for ReportableMessageFactory to build evidence, as the !! below requires.
        val group = ChatGroup("00", "me", "Team", SepGroupType.TYRANNY, 0, 0u, SepTier.SMALL, emptyList(), emptyMap(), ByteArray(0), ByteArray(0))
        val id = UUID.randomUUID()
        // The moderation proof is made with the accused key; the gate check in the second test
        // finds the case under that key's id.
        val message = ChatMessage(
            id, "00", IdentityId("me"), "bls", "buy now", 1, MessageDirection.INCOMING, MessageStatus.RECEIVED,
            moderationProof = messageModerationProof(accused)(group, id, 1, "buy now"),
        )
        val evidence = ReportableMessageFactory.make(message, group, null)!!
        // The same evidence is submitted twice, and the second submission must come back
        // AlreadyFiled.
        return listOf(reporting.submit(evidence, "spam"), reporting.submit(evidence, "spam"))
    }

    /**
     * Destroys both stub processes after each test, since each test instance starts its own.
     */
    @After
    fun stop() = stubs.forEach { it.destroy() }

    @Test
    fun consentRegistersSwitchingKeepsThePreviousAndAPendingRegistrationIsRetried() = runBlocking {
        val signer = KeySigner()
        val store = MemoryMandates()
        val repository = repository(signer, store)
        repository.start()
        // The destructuring takes the first two authorities the stub publishes.
        val (one, two) = authorities.fetchLatest()
        repository.consent(one)
        val first = repository.identityConsent() as ModerationRepository.IdentityConsentState.Registered
        assertTrue(first.active.countersigned)
        assertEquals("onym:component:authority-one", first.active.mandate.authority)

        // Pointing the second authority at an unused port makes registration fail. The failure is
        // swallowed so the test can check that the mandate is kept as pending.
        runCatching { repository.consent(two.copy(apiBaseURL = "http://127.0.0.1:1/v1")) }
        assertEquals("onym:component:authority-two", repository.pendingRegistration()?.mandate?.authority)
        // Retrying with the real address registers the pending mandate, and the first authority's
        // mandate moves to previous.
        repository.registerPending(two)
        val second = repository.identityConsent() as ModerationRepository.IdentityConsentState.Registered
        assertEquals(listOf("onym:component:authority-one"), second.previous.map { it.mandate.authority })

        // The callback gives the identities that still exist. None matches this signer, so its
        // mandates are purged from both the state and the store.
        repository.purgeForRemovedIdentities { setOf("someone else") }
        assertEquals(ModerationRepository.IdentityConsentState.None(emptyList()), repository.identityConsent())
        assertEquals(emptyList<MandateRecord>(), store.records)
    }

    @Test
    fun aReportNeedsConsentIsFiledOnceAndOpensACaseTheGateShowsAgainstItsSender() = runBlocking {
        val reporter = repository(KeySigner()).apply { start() }
        val reporting = ChatReporting.production(reporter, null)
        assertEquals(ReportClassesOutcome.MandateRequired, reporting.classes())
        reporter.consent(authorities.fetchLatest().first())
        // Once the reporter has consented, the classes come from the chosen authority, here spam
        // and hate-speech.
        assertEquals(ReportClassesOutcome.Available(listOf(ViolationClass("spam"), ViolationClass("hate-speech"))), reporting.classes())

        val accused = KeySigner()
        assertEquals(listOf(ReportSubmitOutcome.Filed, ReportSubmitOutcome.AlreadyFiled), reportSpam(accused, reporting))
        val prefs = PreferenceDataStoreFactory.create { File(Files.createTempDirectory("gate").toFile(), "g.preferences_pb") }
        // users supplies the key ids the gate asks about; with the accused key id, the backend
        // returns the open case against that key.
        val gate = GateCheckRepository(
            OkHttpEnforcementBackendClient(backendUrl), DataStorePreferencesGateStateStore(prefs), "1.0", CoroutineScope(Dispatchers.Default),
            users = { listOf(accused.userKeyId()) },
        )
        // The open case comes back as a notice on an Operational status, not as a ban.
        assertEquals(GateStatus.Operational(listOf(CaseNotice("case-1", "spam"))), gate.check())
    }

    @Test
    fun theAccusedAppealsAnOpenCaseOnce() = runBlocking {
        val reporter = repository(KeySigner()).apply { start() }
        reporter.consent(authorities.fetchLatest().first())
        val accusedKey = KeySigner()
        // The filing outcomes are ignored; only the case the report opens matters here.
        reportSpam(accusedKey, ChatReporting.production(reporter, null))
        val accused = repository(accusedKey).apply { start() }
        // The accused consents to the same authority before appealing.
        accused.consent(authorities.fetchLatest().first())

        assertEquals(AppealReceipt("case-1", true, "appeal"), accused.appeal("case-1", "I was quoting an advert"))
        // A second appeal on the same case returns filed false rather than throwing.
        assertEquals(false, accused.appeal("case-1", "Again").filed)
    }
}
