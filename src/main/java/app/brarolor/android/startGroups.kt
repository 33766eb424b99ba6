/*
 * Wires the group-invitation side at start-up. It builds a Room store of pending chats sealed with
 * a device-local key, a verification store with a GroupStateVerifier over messaging's group
 * repository and the relayer, a JoinRequestSender, and an interactor that turns incoming
 * deliveries into pending chats. Long-running work is launched in the application scope, so it
 * lasts as long as the process. The verifier and the view model are started before the parts are
 * returned, so callers receive running objects that share the same stores.
 */
package app.brarolor.android

import androidx.room.Room
import app.brarolor.android.chain.RelayerClient
import app.brarolor.android.group.CreateGroupInteractor
import app.brarolor.android.group.IntroKeyEntry
import app.brarolor.android.group.IntroKeyStore
import app.brarolor.android.group.JoinRequestSender
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.inbox.GroupStateVerifier
import app.brarolor.android.inbox.IncomingInvitationsInteractor
import app.brarolor.android.inbox.InvitationDecryptor
import app.brarolor.android.inbox.PendingChatDatabase
import app.brarolor.android.inbox.PendingChatDatabaseMigrations
import app.brarolor.android.inbox.PendingChatRepository
import app.brarolor.android.inbox.PendingChatsViewModel
import app.brarolor.android.inbox.PendingVerificationStore
import app.brarolor.android.inbox.RoomPendingChatStore
import app.brarolor.android.transport.InboxTransport
import kotlinx.coroutines.launch

/** What [startGroups] builds for the screens and the other parts. */
class GroupParts internal constructor(
    val transport: InboxTransport,
    val relayerClient: RelayerClient,
    val createGroupInteractor: CreateGroupInteractor,
    val joinRequestSender: JoinRequestSender,
    val pendingChatRepository: PendingChatRepository,
    val pendingVerificationStore: PendingVerificationStore,
    val groupStateVerifier: GroupStateVerifier,
    val pendingChatsViewModel: PendingChatsViewModel,
)

/**
 * Builds the groups part over messaging's stores and transport and starts it: invitations that
 * arrive become pending chats, group states sent to a member are checked against the chain, and
 * the pending chats follow the active identity.
 */
internal fun startGroups(
    application: OnymApplication,
    identityRepository: IdentityRepository,
    messaging: MessagingParts,
    relayerClient: RelayerClient,
    introKeys: IntroKeyStore,
): GroupParts {
    /**
     * The application scope is shared by every launch below and handed to the stores and the view
     * model.
     */
    val scope = application.applicationScope
    /**
     * A database at schema version 1 is upgraded through MIGRATION_1_2.
     */
    val database = Room.databaseBuilder(application, PendingChatDatabase::class.java, "pending_chats.db")
        .addMigrations(PendingChatDatabaseMigrations.MIGRATION_1_2).build()
    /**
     * Pending chats use their own key file, pending_chat_store.key. groupStorageKey writes 32
     * random bytes there on first use, separate from the group store's group_store.key.
     */
    val pendingChats = PendingChatRepository(
        RoomPendingChatStore(database.pendingChatDao(), groupStorageKey(application.noBackupFilesDir, "pending_chat_store.key")),
    )
    val verifications = PendingVerificationStore(scope)
    val verifier = GroupStateVerifier(verifications, messaging.groupRepository, relayerClient, scope)
    val sender = JoinRequestSender(identityRepository, messaging.transport)
    val incoming = IncomingInvitationsInteractor(
        messaging.transport, identityRepository, InvitationDecryptor(identityRepository), pendingChats, messaging.groupRepository, verifier,
    )
    /**
     * Registered before anything is launched. The removed identity and both stores are passed to
     * removeOwnedData.
     */
    identityRepository.removalListeners += { removeOwnedData(it, pendingChats, verifications) }
    /**
     * This launch and the two after it run independently, and none of them waits for another to
     * finish.
     */
    scope.launch { reloadPendingChats(pendingChats) }
    scope.launch { observeCurrentIdentity(identityRepository, pendingChats, verifications) }
    scope.launch { runIncomingInvitationsFanout(incoming, identityRepository) }
    verifier.start()
    /**
     * The view model shares the pending chats, verification store, sender and verifier built
     * above, so its state and the background work act on the same objects.
     */
    val viewModel = PendingChatsViewModel(pendingChats, verifications, identityRepository, messaging.groupRepository, sender, verifier, scope)
    viewModel.start()
    return GroupParts(
        messaging.transport,
        relayerClient,
        // The creation's invite key goes to the admin's intro keys, so join requests sent to it are opened.
        CreateGroupInteractor(identityRepository, messaging.groupRepository, relayerClient, messaging.transport, onIntroKey = { group, introPublic, introSecret ->
            introKeys.save(IntroKeyEntry(introPublic, introSecret, group.owner, group.id, System.currentTimeMillis()))
        }),
        sender, pendingChats, verifications, verifier, viewModel,
    )
}
