package app.brarolor.android

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.fragment.app.FragmentActivity
import app.brarolor.android.chain.ContractsRepository
import app.brarolor.android.chain.RelayerRepository
import app.brarolor.android.chain.NetworkPreferenceProvider
import app.brarolor.android.chats.ChatReporting
import app.brarolor.android.chats.ChatReceiptSending
import app.brarolor.android.chats.ChatImageLoader
import app.brarolor.android.chats.ChatThreadViewModel
import app.brarolor.android.chats.ChatVideoLoader
import app.brarolor.android.chats.ChatVoiceLoader
import app.brarolor.android.chats.ChatsViewModel
import app.brarolor.android.chats.MessageRepository
import app.brarolor.android.chats.ReadReceiptsPreferenceProvider
import app.brarolor.android.chats.SendMessageInteractor
import app.brarolor.android.group.GroupRepository
import app.brarolor.android.group.ShareInviteViewModel
import app.brarolor.android.search.SearchViewModel
import app.brarolor.android.foundation.AndroidStringProvider
import app.brarolor.android.identity.IdentitiesViewModel
import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.naming.NamingController
import app.brarolor.android.recovery.AndroidClipboardWriter
import app.brarolor.android.recovery.RecoveryPhraseBackupViewModel
import app.brarolor.android.settings.AnchorsPickerViewModel
import app.brarolor.android.strings.R
import app.brarolor.android.group.creategroup.CreateGroupViewModel
import app.brarolor.android.inbox.PendingChatsViewModel
import app.brarolor.android.settings.BlossomServerSettingsViewModel
import app.brarolor.android.settings.NostrRelaySettingsViewModel
import app.brarolor.android.settings.RelayerSettingsViewModel
import app.brarolor.android.transport.blossom.BlossomServersConfiguration
import app.brarolor.android.transport.blossom.BlossomServersRepository
import app.brarolor.android.transport.nostr.NostrRelaysConfiguration
import app.brarolor.android.transport.nostr.NostrRelaysRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Bootstrap the identity chain, swallowing any non-cancellation
 * failure. Returns whether it completed without throwing.
 *
 * Cooperative cancellation is not a failure: it is rethrown so
 * scoped work can stop cleanly.
 */
internal suspend fun probeIdentityReady(
    bootstrap: suspend () -> Unit,
): Boolean =
    try {
        bootstrap(); true
    } catch (e: CancellationException) {
        // This catch must come before the Throwable one, or cancellation would be swallowed as
        // false.
        throw e
    } catch (e: Throwable) {
        false
    }

/**
 * What the screens are built from. The optional parts (moderation, push, discovery, onboarding) are
 * null while the app runs without them.
 */
class AppDependencies internal constructor(
    private val context: Context,
    val identityRepository: IdentityRepository,
    val naming: NamingController,
    val networkPreferenceProvider: NetworkPreferenceProvider,
    val readReceiptsPreferenceProvider: ReadReceiptsPreferenceProvider,
    val nostrRelaysRepository: NostrRelaysRepository,
    val blossomServersRepository: BlossomServersRepository,
    val contractsRepository: ContractsRepository,
    val relayerRepository: RelayerRepository,
    val groupRepository: GroupRepository,
    val messageRepository: MessageRepository,
    val sendMessageInteractor: SendMessageInteractor,
    val receiptSender: ChatReceiptSending,
    val moderation: ModerationUiDependencies? = null,
    val push: PushUiDependencies? = null,
    val discovery: DiscoveryUiDependencies? = null,
    internal val onboarding: OnboardingUiDependencies? = null,
    /** Composes the backup vendors not in the given set of component ids. */
    internal val composeBackupVendors: suspend (Set<String>) -> List<BackupUiDependencies> = { emptyList() },
    /** Invite links and join requests; null while the app runs without them. */
    internal val joins: JoinParts? = null,
) {
    /** The composed backup vendors; [refreshBackupVendors] appends to it. */
    val backupVendors = kotlinx.coroutines.flow.MutableStateFlow<List<BackupUiDependencies>>(emptyList())
    private val backupVendorsMutex = kotlinx.coroutines.sync.Mutex()

    /** Composes the vendors not yet listed and appends them to [backupVendors]. */
    suspend fun refreshBackupVendors() =
        app.brarolor.android.refreshBackupVendors(backupVendorsMutex, backupVendors, composeBackupVendors)

    /** The groups part: creating, invitations, pending chats and the chain; set once at start. */
    lateinit var groups: GroupParts
        internal set

    val pendingChatsViewModel: PendingChatsViewModel get() = groups.pendingChatsViewModel

    /** The create wizard, named [generatedName] when left unnamed. */
    fun makeCreateGroupViewModel(generatedName: String): CreateGroupViewModel =
        CreateGroupViewModel(createGroupAction(groups.createGroupInteractor), generatedName, context.getString(R.string.create_group_invite_by_key_invalid))

    val nostrRelaysFlow: StateFlow<NostrRelaysConfiguration> get() = nostrRelaysRepository.snapshots

    val blossomServersFlow: StateFlow<BlossomServersConfiguration> get() = blossomServersRepository.snapshots

    fun makeAnchorsPickerViewModel(): AnchorsPickerViewModel = AnchorsPickerViewModel(contractsRepository)

    /** Writes go to [writeScope] when given, else to the view model's own scope. */
    fun makeBlossomServerSettingsViewModel(writeScope: CoroutineScope?): BlossomServerSettingsViewModel =
        BlossomServerSettingsViewModel(blossomServersRepository, AndroidStringProvider(context), writeScope)

    /** Writes go to [writeScope] when given, else to the view model's own scope. */
    fun makeNostrRelaySettingsViewModel(writeScope: CoroutineScope?): NostrRelaySettingsViewModel =
        NostrRelaySettingsViewModel(nostrRelaysRepository, AndroidStringProvider(context), writeScope)

    /** Writes go to [writeScope] when given, else to the view model's own scope. */
    fun makeRelayerSettingsViewModel(writeScope: CoroutineScope?): RelayerSettingsViewModel =
        RelayerSettingsViewModel(relayerRepository, AndroidStringProvider(context), writeScope)

    /** The thread of [groupId] as the active identity holds it. */
    fun makeChatThreadViewModel(groupId: String): ChatThreadViewModel = ChatThreadViewModel(
        groupId,
        identityRepository.currentIdentityId.value ?: IdentityId(""),
        groupRepository,
        messageRepository,
        sendTextAction(sendMessageInteractor),
        retryMessageAction(sendMessageInteractor),
        deleteMessageAction(sendMessageInteractor),
        markReadAction(identityRepository, groupRepository),
        receiptSender,
        readReceiptsPreferenceProvider,
        (context as OnymApplication).applicationScope,
        imageLoader = ChatImageLoader(sendMessageInteractor.blossomClient, allowedStampServers::invoke),
        voiceLoader = ChatVoiceLoader(sendMessageInteractor.blossomClient, java.io.File(context.cacheDir, "voice"), allowedStampServers::invoke),
        videoLoader = ChatVideoLoader(sendMessageInteractor.blossomClient, java.io.File(context.cacheDir, "video"), allowedStampServers::invoke),
        sendImage = sendImageAction(sendMessageInteractor),
        sendVideo = sendVideoAction(sendMessageInteractor),
        sendAlbum = sendAlbumAction(sendMessageInteractor),
        sendVoiceClip = sendVoiceAction(sendMessageInteractor),
        joinRequestApproving = joins?.approver,
    ).also { model -> moderation?.let { model.reporting = ChatReporting.production(it.repository, null) } }

    /** Media may be fetched from the configured media servers only. */
    private val allowedStampServers = AllowedStampServers(blossomServersRepository)

    /** The invite links of the active identity's groups. */
    fun makeShareInviteViewModel(): ShareInviteViewModel =
        ShareInviteViewModel(joins!!.introKeyStore, groupRepository) { identityRepository.currentIdentityId.value }

    fun makeChatsViewModel(): ChatsViewModel = ChatsViewModel(identityRepository, groupRepository, messageRepository)

    fun makeSearchViewModel(): SearchViewModel = SearchViewModel(messageRepository, groupRepository)

    fun makeIdentitiesViewModel(): IdentitiesViewModel = IdentitiesViewModel(identityRepository)

    /** The gate asks whether strong biometrics or the device credential can authenticate. */
    fun makeRecoveryPhraseBackupViewModel(activityProvider: () -> FragmentActivity): RecoveryPhraseBackupViewModel =
        RecoveryPhraseBackupViewModel(
            identityRepository,
            activityProvider,
            AndroidClipboardWriter(context),
            AndroidStringProvider(context),
        ) { BiometricManager.from(context).canAuthenticate(BIOMETRIC_STRONG or DEVICE_CREDENTIAL) }
}
