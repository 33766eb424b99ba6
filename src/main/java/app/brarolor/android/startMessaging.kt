package app.brarolor.android

import androidx.room.Room
import app.brarolor.android.chats.ChatInboxReceiver
import app.brarolor.android.chats.ChatReceiptSender
import app.brarolor.android.chats.MessageDatabase
import app.brarolor.android.chats.MessageRepository
import app.brarolor.android.chats.RoomMessageStore
import app.brarolor.android.chats.SendMessageInteractor
import app.brarolor.android.group.GroupDatabase
import app.brarolor.android.group.GroupRepository
import app.brarolor.android.group.RoomGroupStore
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.transport.blossom.BlossomServerEndpoint
import app.brarolor.android.transport.blossom.BlossomServersRepository
import app.brarolor.android.transport.blossom.DynamicBaseUrlBlossomClient
import app.brarolor.android.transport.blossom.OkHttpBlossomClient
import app.brarolor.android.transport.nostr.NostrInboxTransport
import app.brarolor.android.transport.nostr.NostrRelayEndpoint
import app.brarolor.android.transport.nostr.NostrRelaysRepository
import java.io.File
import java.security.SecureRandom
import app.brarolor.android.transport.TransportInboxId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Builds the messaging part (group and message stores, the Nostr inbox transport, the receive
 * path) and starts it: the transport follows the relays in Settings and the identities' inboxes,
 * and what arrives is stored.
 */
internal fun startMessaging(
    application: OnymApplication,
    identityRepository: IdentityRepository,
    nostrRelaysRepository: NostrRelaysRepository,
    blossomServersRepository: BlossomServersRepository,
    onboardingPending: StateFlow<Boolean>,
    introInboxes: StateFlow<List<TransportInboxId>> = MutableStateFlow(emptyList()),
): MessagingParts {
    val scope = application.applicationScope
    val groupDatabase = Room.databaseBuilder(application, GroupDatabase::class.java, "groups.db").build()
    val messageDatabase = Room.databaseBuilder(application, MessageDatabase::class.java, "messages.db").build()
    val groupStore = RoomGroupStore(groupDatabase.groupDao(), groupStorageKey(application.noBackupFilesDir))
    val messageStore = RoomMessageStore(messageDatabase.messageDao())
    val groupRepository = GroupRepository(groupStore)
    val messageRepository = MessageRepository(messageStore) { identityRepository.currentIdentityId.value }
    val transport = NostrInboxTransport(OkHttpClient(), scope)
    val receiptSender = ChatReceiptSender(identityRepository, transport)
    val receiver = ChatInboxReceiver(identityRepository, groupRepository, messageRepository, receiptSender)
    scope.launch { reloadGroups(groupRepository) }
    scope.launch { transport.incoming.collect { runCatching { receiver.receive(it) } } }
    scope.launch {
        // Applied once onboarding is decided or done, so the setting doesn't count as a returning user's list.
        System.getProperty(NOSTR_RELAYS_PROPERTY)?.let { launch { onboardingPending.first { !it }; pointRelaysAt(it, nostrRelaysRepository) } }
        nostrRelaysRepository.snapshots.collect { runCatching { connectInbox(nostrRelaysRepository, transport) } }
    }
    scope.launch {
        combine(IdentityInboxFlow(identityRepository.identities), introInboxes) { pairs, intro -> pairs.map { it.second } + intro }
            .collect { transport.subscribe(it) }
    }
    scope.launch { System.getProperty(BLOSSOM_URL_PROPERTY)?.let { onboardingPending.first { !it }; pointMediaServerAt(it, blossomServersRepository) } }
    val sender = SendMessageInteractor(
        identityRepository, identityRepository.identities, groupRepository, messageRepository, transport,
        blossomClient = DynamicBaseUrlBlossomClient({ resolveBlossomServerUrl(blossomServersRepository) }, ::OkHttpBlossomClient),
        moderationProof = messageModerationProof(IdentityModerationSigner(identityRepository)),
        encodeVideo = { if (UITestRegistry.enabled) encodeDebugTestVideo(it) else encodeVideoFromUri(application, it) },
    )
    return MessagingParts(groupRepository, messageRepository, sender, receiptSender, groupStore, messageStore, transport)
}

/** The setting that points a fresh install's relays at another relay, such as one on this machine. */
private const val NOSTR_RELAYS_PROPERTY = "onym.nostr.relays"

/** The setting that points a fresh install's media server at another one, such as one on this machine. */
private const val BLOSSOM_URL_PROPERTY = "onym.blossom.url"

/** Replaces the first start's seed media server with [url]; a list the user has changed stays. */
private suspend fun pointMediaServerAt(url: String, repository: BlossomServersRepository) {
    repository.bootstrap()
    if (repository.snapshots.value.hasUserInteracted) return
    repository.addEndpoint(BlossomServerEndpoint.custom(url))
    repository.removeEndpoint(BlossomServerEndpoint.onymOfficial.url)
}

/** Replaces the first start's seed relay with [url]; a list the user has changed stays. */
private suspend fun pointRelaysAt(url: String, repository: NostrRelaysRepository) {
    repository.bootstrap()
    if (repository.snapshots.value.hasUserInteracted) return
    repository.addEndpoint(NostrRelayEndpoint.custom(url))
    repository.removeEndpoint(NostrRelayEndpoint.onymOfficial.url)
}

/** The device-local key the group store seals its rows with, made on first use. */
internal fun groupStorageKey(dir: File, name: String = "group_store.key"): ByteArray {
    val file = File(dir, name)
    if (!file.exists()) file.writeBytes(ByteArray(32).also(SecureRandom()::nextBytes))
    return file.readBytes()
}
