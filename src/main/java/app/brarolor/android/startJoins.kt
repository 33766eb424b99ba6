/*
 * Sets up join handling at start-up. Intro keys live in a DataStore, and intro requests live in a
 * Room database with a DataStore log of handled ones. A JoinRequestApprover records member-joined
 * system events in chat threads. Start-up runs as one coroutine whose order matters: the key store
 * and request store start, tombstones are reconciled, and the approver starts before the intro-key
 * observer and the inbox fanout begin. Removing an identity deletes the intro keys it owns.
 */
package app.brarolor.android

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.room.Room
import app.brarolor.android.chain.RelayerClient
import app.brarolor.android.chats.ThreadSystemEventRecorder
import app.brarolor.android.group.DataStoreHandledIntroRequestLog
import app.brarolor.android.group.DataStoreIntroKeyStore
import app.brarolor.android.group.IntroInboxPump
import app.brarolor.android.group.JoinDatabase
import app.brarolor.android.group.JoinRequestApprover
import app.brarolor.android.group.RoomIntroRequestStore
import app.brarolor.android.group.RoomPendingAnchorStore
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.strings.R
import app.brarolor.android.transport.TransportInboxId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Starts the invite and join part: the intro keys behind the invite links (dropped with the
 * identity that owns them), the join requests that arrive in their intro inboxes ([introInboxes],
 * which the transport receives for), and the admin's approval of them.
 */
internal fun startJoins(
    application: OnymApplication,
    introKeysDataStore: DataStore<Preferences>,
    introRequestsDataStore: DataStore<Preferences>,
    identityRepository: IdentityRepository,
    messaging: MessagingParts,
    relayer: RelayerClient,
    introInboxes: MutableStateFlow<List<TransportInboxId>>,
): JoinParts {
    val scope = application.applicationScope
    val introKeyStore = DataStoreIntroKeyStore(introKeysDataStore)
    val database = Room.databaseBuilder(application, JoinDatabase::class.java, "joins.db").build()
    // groupStorageKey is called with its default name, so request rows are sealed with the same
    // key file as the group store.
    val requestStore = RoomIntroRequestStore(
        database.introRequestDao(),
        DataStoreHandledIntroRequestLog(introRequestsDataStore),
        groupStorageKey(application.noBackupFilesDir),
    )
    // The system event text comes from chat_system_member_joined, formatted with the value the
    // recorder passes in.
    val approver = JoinRequestApprover(
        requestStore, introKeyStore, identityRepository, messaging.groupRepository, relayer,
        RoomPendingAnchorStore(database.pendingAnchorDao()),
        ThreadSystemEventRecorder(messaging.messageRepository) { application.getString(R.string.chat_system_member_joined, it) },
        messaging.transport, scope,
    )
    // Registered synchronously before the start-up coroutine, so a removal during start-up still
    // reaches it.
    identityRepository.removalListeners += { deleteIntroKeysForOwner(it, introKeyStore) }
    // The steps below run one after another in this coroutine, so the fanout only begins once the
    // stores and the approver have started.
    scope.launch {
        introKeyStore.start()
        startRoomIntroRequestStore(requestStore)
        reconcileIntroTombstones(requestStore, introKeyStore)
        approver.start()
        // Runs as a child launch so it does not hold up the fanout call after it. As a child, it
        // is cancelled with this coroutine.
        launch { observeIntroKeys(introKeyStore, requestStore) }
        runIntroInboxFanout(IntroInboxPump(messaging.transport, requestStore, introInboxes), introKeyStore, identityRepository)
    }
    return JoinParts(introKeyStore, approver)
}
