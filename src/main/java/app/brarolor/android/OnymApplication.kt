/*
 * Builds the app's object graph once, when the process starts, and then starts the background
 * work. Each preference store is a Context extension property backed by its own named DataStore
 * file. Discovery's seat catalog wraps the fetchers for known relayers, Nostr relays, Blossom
 * servers and moderation authorities, so all four lists can come from directory seats. A few
 * objects are shared between the onboarding gate, the onboarding UI callbacks and the relayer
 * repository: `onboardingPending`, `relayerAutoPopulateAllowed` and `onboardingGeneration`.
 * `dependencies` must be assigned before `dependencies.groups` is set and before the launched
 * coroutines read it.
 */
package app.brarolor.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.fragment.app.FragmentActivity
import app.brarolor.android.chain.ContractsRepository
import app.brarolor.android.chain.DataStoreNetworkPreferenceProvider
import app.brarolor.android.chain.GitHubReleasesKnownRelayersFetcher
import app.brarolor.android.chain.OkHttpContractsManifestFetcher
import app.brarolor.android.chain.RelayerClient
import app.brarolor.android.chain.RelayerRepository
import app.brarolor.android.chats.DataStoreReadReceiptsPreferenceProvider
import app.brarolor.android.discovery.DiscoveryRepository
import app.brarolor.android.discovery.OkHttpDiscoveryFetcher
import app.brarolor.android.foundation.PinnedConsentStore
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.onboarding.OnboardingFlow
import app.brarolor.android.onboarding.OnboardingStore
import app.brarolor.android.settings.DiscoverySettingsViewModel
import app.brarolor.android.settings.ModuleConsentViewModel
import app.brarolor.android.naming.NamingController
import app.brarolor.android.push.PushGateway
import app.brarolor.android.moderation.DataStorePreferencesCaseSubmissionStore
import app.brarolor.android.moderation.DataStorePreferencesGateStateStore
import app.brarolor.android.moderation.DataStorePreferencesMandateStore
import app.brarolor.android.moderation.GateCheckRepository
import app.brarolor.android.moderation.HttpKnownAuthoritiesFetcher
import app.brarolor.android.moderation.ModerationRepository
import app.brarolor.android.moderation.OkHttpAuthorityClient
import app.brarolor.android.moderation.OkHttpAuthorityManifestFetcher
import app.brarolor.android.moderation.OkHttpEnforcementBackendClient
import app.brarolor.android.moderation.OkHttpPolicyDocumentFetcher
import app.brarolor.android.moderation.DataStorePreferencesReportFilingStore
import app.brarolor.android.moderation.ui.CaseAppealController
import app.brarolor.android.moderation.ui.ModerationConsentController
import app.brarolor.android.moderation.ui.ModerationGateFlow
import app.brarolor.android.transport.blossom.BlossomServerEndpoint
import app.brarolor.android.transport.blossom.BlossomServersRepository
import app.brarolor.android.transport.blossom.DataStoreBlossomServersSelectionStore
import app.brarolor.android.transport.blossom.DynamicBaseUrlBlossomClient
import app.brarolor.android.transport.blossom.OkHttpBlossomClient
import app.brarolor.android.transport.nostr.DataStoreNostrRelaysSelectionStore
import app.brarolor.android.transport.nostr.NostrRelaysRepository
import app.brarolor.android.transport.TransportInboxId
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** The setting that points the app at another contracts manifest. */
private const val CONTRACTS_URL_PROPERTY = "onym.contracts.url"

/** The setting that points the app at another signed relayer catalog. */
private const val RELAYERS_URL_PROPERTY = "onym.relayers.url"

/** The setting that points the app at another push gateway. */
private const val PUSH_URL_PROPERTY = "onym.push.url"

/** The setting that points the app at another enforcement backend. */
private const val ENFORCEMENT_URL_PROPERTY = "onym.enforcement.url"

/** The setting that points the app at another list of known moderation authorities. */
private const val AUTHORITIES_URL_PROPERTY = "onym.moderation.authorities.url"

private val DEFAULT_BLOSSOM_SERVER_URL = BlossomServerEndpoint.onymOfficial.url
private const val IDENTITY_READY_TIMEOUT_MS = 5_000L

/**
 * Each delegate lazily creates one DataStore for its file name and returns it on every later
 * access, so each file must belong to exactly one delegate. DataStore does not allow two active
 * instances on the same file in one process.
 */
private val Context.relayerDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app.brarolor.android.relayer_prefs",
)

private val Context.contractsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app.brarolor.android.contracts_prefs",
)

private val Context.networkPreferenceDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app.brarolor.android.network_prefs",
)

private val Context.nostrRelaysDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app.brarolor.android.nostr_relays_prefs",
)

/** Blossom upload server preferences. */
private val Context.blossomServersDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app.brarolor.android.blossom_servers_prefs",
)

/** Chat preferences. */
private val Context.chatPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app.brarolor.android.chat_prefs",
)

/** Moderation preferences. */
private val Context.moderationDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app.brarolor.android.moderation_prefs",
)

/** Push preferences. */
private val Context.pushDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app.brarolor.android.push_prefs",
)

/** Discovery preferences. */
private val Context.discoveryDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app.brarolor.android.discovery_prefs",
)

/** Consent preferences. */
private val Context.consentDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app.brarolor.android.consent_prefs",
)

/**
 * This one is internal rather than private, so other files in the module reach the backup
 * preferences through this same single instance.
 */
internal val Context.backupDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app.brarolor.android.backup_prefs",
)

private val Context.onboardingDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app.brarolor.android.onboarding_prefs",
    // A corrupt/undecodable prefs file is replaced with empty preferences
    // instead of making the first access throw.
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)

/** Identities and the current choice. */
private val Context.identityDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app.brarolor.android.identity_prefs",
)

/**
 * On-disk queue of pending introduction requests.
 */
private val Context.introRequestsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app.brarolor.android.intro_requests",
)

/** The invite links (intro keys) of the groups this device admits joiners to. */
private val Context.introKeysDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "app.brarolor.android.intro_keys_prefs",
)

/**
 * Generate a 240×160 solid purple JPEG for debug image testing.
 */
internal fun debugTestImageBytes(): ByteArray {
    // 240 × 160 is 38,400 pixels; at ARGB_8888's 4 bytes each, the bitmap holds 153,600 bytes
    // before compression.
    val w = 240
    val h = 160
    val bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
    // eraseColor fills every pixel, and Color.rgb sets alpha to 0xFF, so the image is fully
    // opaque.
    bitmap.eraseColor(android.graphics.Color.rgb(0x8B, 0x3D, 0xFD))
    val out = java.io.ByteArrayOutputStream()
    // The quality argument runs from 0 to 100. JPEG stores no alpha channel, which the opaque fill
    // above does not need.
    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out)
    return out.toByteArray()
}

/**
 * The process: owns [applicationScope], builds [dependencies] once at start, and tracks the
 * activity in front for prompts that need one ([requireCurrentFragmentActivity]).
 */
class OnymApplication : Application() {
    /** Work that outlives any screen; failures in one child don't cancel the others. */
    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Reading this before onCreate assigns it throws UninitializedPropertyAccessException; the
     * private setter means only this class assigns it.
     */
    lateinit var dependencies: AppDependencies
        private set

    /** The start's onboarding gate; once it is done, onboarding's shouldOnboard holds its answer. */
    lateinit var onboardingGate: Job
        /**
         * Assigned at the end of onCreate. Callers can join this job to wait until the gate has
         * written its answer into onboardingPending.
         */
        private set

    /**
     * Null until the first activity resumes, and null again after the tracked activity is
     * destroyed.
     */
    private var currentActivity: WeakReference<Activity>? = null

    override fun onCreate() {
        // The tracker is registered before any of the graph is built.
        super.onCreate()
        registerActivityLifecycleCallbacks(CurrentActivityTracker())
        // This single repository is handed to naming, messaging, joins, moderation, push,
        // onboarding and backup, so they all see the same identities.
        val identityRepository = IdentityRepository(identityDataStore)
        // The lambda given to the controller calls namingHolder with the identity repository and
        // the controller's argument.
        val naming = NamingController(getSharedPreferences("app.brarolor.android.naming_prefs", MODE_PRIVATE)) {
            namingHolder(identityRepository, it)
        }
        // A removed identity takes its naming opt-in with it.
        identityRepository.removalListeners += { removeNaming(it, naming) }
        // Discovery's directory catalogs feed the seats' lists of known services.
        val discoveryFetcher = OkHttpDiscoveryFetcher(OkHttpClient())
        // The same fetcher instance serves both the repository and the seat catalog, so both use
        // one OkHttpClient.
        val discoveryRepository = DiscoveryRepository(discoveryDataStore, discoveryFetcher)
        // One seat catalog is shared by every Discovery-backed fetcher below and by the module
        // consent view models.
        val seatCatalog = DiscoverySeatCatalog(discoveryRepository, discoveryFetcher)
        // One consent store is shared by the module consent view models, the active-consent record
        // and the backup vendors.
        val consentStore = PinnedConsentStore(consentDataStore)
        // The Nostr relays and Blossom servers wrappers get null as the wrapped fetcher. The
        // relayer and authority wrappers get a fixed-URL fetcher instead.
        val nostrRelaysRepository = NostrRelaysRepository(
            DataStoreNostrRelaysSelectionStore(nostrRelaysDataStore),
            DiscoveryBackedKnownNostrRelaysFetcher.wrapping(null, seatCatalog),
        )
        val blossomServersRepository = BlossomServersRepository(
            DataStoreBlossomServersSelectionStore(blossomServersDataStore),
            DiscoveryBackedKnownBlossomServersFetcher.wrapping(null, seatCatalog),
        )
        // The manifest's address is a setting, so runs can point it at the stub download host.
        val contractsRepository = ContractsRepository(
            contractsDataStore,
            OkHttpContractsManifestFetcher(OkHttpClient(), System.getProperty(CONTRACTS_URL_PROPERTY) ?: OkHttpContractsManifestFetcher.DEFAULT_URL),
        )
        // Held off while onboarding is pending, so the user chooses the relayers.
        val relayerAutoPopulateAllowed = AtomicBoolean(false)
        // The store is persisted. The gate reads it at start, onCompleted marks it done, and the
        // restart block is given it too.
        val onboardingStore = OnboardingStore(onboardingDataStore)
        // Pending until the gate decides, so a first start opens on the tour.
        val onboardingPending = MutableStateFlow(true)
        // Starts at 0. The same flow goes to the onboarding UI and to the restart block.
        val onboardingGeneration = MutableStateFlow(0)
        // The relayer list comes through the Discovery wrapper around the releases-catalog
        // fetcher. Its auto-populate flag is the same AtomicBoolean that the gate and onCompleted
        // flip.
        val relayerRepository = RelayerRepository(
            relayerDataStore,
            DiscoveryBackedKnownRelayersFetcher.wrapping(
                GitHubReleasesKnownRelayersFetcher(OkHttpClient(), System.getProperty(RELAYERS_URL_PROPERTY) ?: GitHubReleasesKnownRelayersFetcher.DEFAULT_URL),
                seatCatalog,
            ),
            relayerAutoPopulateAllowed,
        )
        // The intro inboxes of the invite links, which the transport receives for beside the identities' inboxes.
        val introInboxes = MutableStateFlow<List<TransportInboxId>>(emptyList())
        // Messaging gets the same onboardingPending flow and introInboxes flow used elsewhere. It
        // must be built before joins and groups, which both take it.
        val messaging = startMessaging(this, identityRepository, nostrRelaysRepository, blossomServersRepository, onboardingPending, introInboxes)
        // This provider is shared by the relayer client and the UI dependencies.
        val networkPreferenceProvider = DataStoreNetworkPreferenceProvider(networkPreferenceDataStore, applicationScope)
        // One relayer client is used by both joins and groups.
        val relayerClient = RelayerClient(OkHttpClient(), relayerRepository, contractsRepository, networkPreferenceProvider)
        // Joins receives the same introInboxes flow that messaging reads, which links invite-link
        // inboxes to the transport.
        val joins = startJoins(this, introKeysDataStore, introRequestsDataStore, identityRepository, messaging, relayerClient, introInboxes)
        // Moderation: the mandates, reports and appeals, and the gate, from the start. Authorities
        // come from the directory's `moderation` seats, then the known list's setting.
        val enforcement = OkHttpEnforcementBackendClient(System.getProperty(ENFORCEMENT_URL_PROPERTY) ?: OkHttpEnforcementBackendClient.DEFAULT_URL)
        // This one authorities fetcher is used by the moderation repository, the consent
        // controller, directoryNonEmpty, the registration retry and startModeration.
        val authorities = DiscoveryBackedKnownAuthoritiesFetcher.wrapping(
            HttpKnownAuthoritiesFetcher(System.getProperty(AUTHORITIES_URL_PROPERTY) ?: HttpKnownAuthoritiesFetcher.DEFAULT_URL),
            seatCatalog,
        )
        // All four moderation stores sit on the one moderationDataStore file, so their writes go
        // through a single DataStore instance.
        val moderationRepository = ModerationRepository(
            DataStorePreferencesMandateStore(moderationDataStore),
            IdentityModerationSigner(identityRepository),
            OkHttpAuthorityManifestFetcher(),
            OkHttpAuthorityClient(),
            enforcement,
            DataStorePreferencesReportFilingStore(moderationDataStore),
            DataStorePreferencesCaseSubmissionStore(moderationDataStore),
            authorities,
        )
        // Because users is a lambda, the mandated users are read from the repository each time it
        // is called, not captured once here.
        val gateCheckRepository = GateCheckRepository(
            enforcement, DataStorePreferencesGateStateStore(moderationDataStore), BuildConfig.VERSION_NAME, applicationScope,
            users = { moderationRepository.mandatedUsers() },
        )
        // The UI receives this same gate object, and startModeration is given it below.
        val moderationGate = ModerationGateFlow(gateCheckRepository, applicationScope)
        dependencies = AppDependencies(
            this,
            identityRepository,
            naming,
            networkPreferenceProvider,
            DataStoreReadReceiptsPreferenceProvider(chatPreferencesDataStore, applicationScope),
            nostrRelaysRepository,
            blossomServersRepository,
            contractsRepository,
            relayerRepository,
            messaging.groupRepository,
            messaging.messageRepository,
            messaging.sendMessageInteractor,
            messaging.receiptSender,
            moderation = ModerationUiDependencies(
                gate = moderationGate,
                makeConsentController = { ModerationConsentController(authorities, OkHttpAuthorityManifestFetcher(), moderationRepository) },
                directoryNonEmpty = { authorities.fetchLatest().isNotEmpty() },
                repository = moderationRepository,
                retryRegistration = { mandateRegistrationRetry(moderationRepository, authorities, this) },
                documents = OkHttpPolicyDocumentFetcher(),
                makeCaseAppealController = { CaseAppealController(it, moderationRepository) },
            ),
            discovery = DiscoveryUiDependencies(
                stateFlow = discoveryRepository.snapshots,
                makeDiscoverySettingsViewModel = { DiscoverySettingsViewModel(discoveryRepository, it) },
                makeModuleConsentViewModel = { seat, shortId ->
                    ModuleConsentViewModel(seat, shortId, seatCatalog, consentStore) {
                        // Whatever endpoint the consent view model hands back is applied through
                        // applySeatEndpoint to the relayer, Nostr relay and Blossom server
                        // repositories.
                        applySeatEndpoint(it, relayerRepository, nostrRelaysRepository, blossomServersRepository)
                    }
                },
                activeConsent = DiscoveryUiActiveRecord(consentStore)::invoke,
            ),
            onboarding = OnboardingUiDependencies(
                shouldOnboard = onboardingPending,
                makeFlow = ::OnboardingFlow,
                onCompleted = {
                    onboardingPending.value = false
                    relayerAutoPopulateAllowed.set(true)
                    applicationScope.launch {
                        // The two flags above are set synchronously, so the UI and the relayer
                        // repository see them at once; the disk write and the relayer start follow
                        // in the background.
                        onboardingStore.markCompleted()
                        // runCatching keeps a relayer start failure inside this coroutine.
                        // markCompleted has already run by then, so onboarding stays done even if
                        // the start fails.
                        runCatching { relayerRepository.start() }
                    }
                },
                relayerState = relayerRepository.snapshots,
                identityReady = { probeIdentityReady { identityRepository.bootstrap() } },
                pinRecommendedDirectory = PinRecommendedDirectoryBlock(RecommendedDirectoryPinner(discoveryRepository))::invoke,
                generation = onboardingGeneration,
                requestRestart = RestartOnboardingBlock(
                    onboardingStore,
                    relayerAutoPopulateAllowed,
                    onboardingGeneration,
                    onboardingPending,
                )::invoke,
                restoreIdentity = { identityRepository.restore(it) },
                restoreIdentityAllowed = { true },
            ),
            push = startPush(
                this, pushDataStore, identityRepository, nostrRelaysRepository,
                System.getProperty(PUSH_URL_PROPERTY) ?: PushGateway.DEFAULT_URL, applicationScope,
            ),
            joins = joins,
            composeBackupVendors = ComposeBackupVendors(
                identityRepository, consentStore, messaging.groupStore, messaging.messageStore,
                app.brarolor.android.persistence.InMemoryInvitationStore(),
                DynamicBaseUrlBlossomClient({ resolveBlossomServerUrl(blossomServersRepository) }, ::OkHttpBlossomClient),
                OkHttpClient(), this, messaging.groupRepository, messaging.messageRepository,
            )::invoke,
        )
        // Groups is set after construction and takes joins' intro key store, so it can only be
        // built once joins exists.
        dependencies.groups = startGroups(this, identityRepository, messaging, relayerClient, joins.introKeyStore)
        // The consented backup vendors are composed at start, and each may run its opportunistic backup.
        applicationScope.launch {
            // A failed refresh is swallowed, and the next line then checks whatever vendor list
            // backupVendors already holds.
            runCatching { dependencies.refreshBackupVendors() }
            // Each vendor in the current list gets its opportunistic check in turn.
            dependencies.backupVendors.value.forEach { it.checkOpportunistic() }
        }
        // Appended after the naming listener, so a removal now triggers both listeners.
        identityRepository.removalListeners += identityRemovalHandler(identityRepository, moderationRepository)
        applicationScope.launch {
            // startModeration and the purge run one after the other in this coroutine, so the
            // purge waits for startModeration to return.
            startModeration(moderationRepository, gateCheckRepository, moderationGate, authorities)
            purgeOnceIdentitiesLoaded(identityRepository, moderationRepository)
        }
        // The launched jobs run concurrently on Dispatchers.Default with no order between them.
        // SupervisorJob keeps one job's failure from cancelling the others, and runCatching keeps
        // failures from escaping at all.
        applicationScope.launch { runCatching { startDiscovery(discoveryRepository) } }
        // The first start makes the first identity here.
        applicationScope.launch { bootstrapIdentity(identityRepository) }
        applicationScope.launch { runCatching { bootstrapNostrRelays(nostrRelaysRepository) } }
        // startContractsAction returns a function, which is called with this launch's own
        // CoroutineScope.
        applicationScope.launch { runCatching { startContractsAction(contractsRepository)(this) } }
        // The gate bootstraps and starts the relayers itself.
        onboardingGate = applicationScope.launch {
            // The gate gets a new selection store over nostrRelaysDataStore. The delegate returns
            // the same DataStore instance, so it shares state with the store inside
            // nostrRelaysRepository.
            runOnboardingGate(
                onboardingDrivenByHarness = false,
                onboardingStore = onboardingStore,
                relayerAutoPopulateAllowed = relayerAutoPopulateAllowed,
                onboardingPending = onboardingPending,
                relayerRepository = relayerRepository,
                nostrRelaysStore = DataStoreNostrRelaysSelectionStore(nostrRelaysDataStore),
                blossomServersRepository = blossomServersRepository,
                identityRepository = identityRepository,
            )
        }
        applicationScope.launch {
            // Bootstrap and start share one runCatching, so a bootstrap failure skips
            // startBlossomServers.
            runCatching {
                bootstrapBlossomServers(blossomServersRepository)
                startBlossomServers(blossomServersRepository)
            }
        }
    }

    /** The activity in front, for a prompt that needs a FragmentActivity; throws when there is none. */
    fun requireCurrentFragmentActivity(): FragmentActivity =
        currentActivity?.get() as? FragmentActivity ?: error("no FragmentActivity in front")

    /** Keeps [currentActivity] on the activity last resumed, weakly, so none is leaked. */
    private inner class CurrentActivityTracker : ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            // Each resume replaces the reference, so the most recently resumed activity is the one
            // tracked.
            currentActivity = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            // The identity check keeps a newer activity. For example, A resumes, then B resumes,
            // then A is destroyed: B stays current. Pausing does not clear the reference, so a
            // paused activity that is not destroyed stays current.
            if (currentActivity?.get() === activity) currentActivity = null
        }

        // Only resume and destroy matter for tracking, so the remaining callbacks do nothing.
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
