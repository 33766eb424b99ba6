/*
 * Gathers application-wide resources on each call (the files directory, the application scope, the
 * backup data store and a string provider) and forwards them with the injected stores and clients
 * to BackupSeatComposer.composeAll. It also supplies two callbacks: one that reads the network and
 * battery state into BackupRunConditions, and one that reloads the group and message repositories.
 */
package app.brarolor.android

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import app.brarolor.android.backup.BackupSeatComposer
import app.brarolor.android.backup.ui.BackupRunConditions
import app.brarolor.android.chats.MessageRepository
import app.brarolor.android.chats.RoomMessageStore
import app.brarolor.android.foundation.AndroidStringProvider
import app.brarolor.android.foundation.PinnedConsentStore
import app.brarolor.android.group.GroupRepository
import app.brarolor.android.group.RoomGroupStore
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.persistence.InMemoryInvitationStore
import app.brarolor.android.transport.blossom.BlossomClient
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/**
 * Composes the backup vendors through [BackupSeatComposer], skipping
 * the ones in `alreadyComposed`. Run conditions are read from the
 * current network (Wi-Fi or not) and the charging state.
 */
internal class ComposeBackupVendors(
    private val identityRepository: IdentityRepository,
    private val pinnedConsentStore: PinnedConsentStore,
    private val groupStore: RoomGroupStore,
    private val messageStore: RoomMessageStore,
    private val invitationStore: InMemoryInvitationStore,
    private val blossomClient: BlossomClient,
    private val httpClient: OkHttpClient,
    private val application: OnymApplication,
    private val groupRepository: GroupRepository,
    private val messageRepository: MessageRepository,
) {
    suspend operator fun invoke(alreadyComposed: Set<String>): List<BackupUiDependencies> {
        // Context-derived values are looked up on each invocation rather than held as fields.
        val filesDir = application.applicationContext.filesDir
        val scope: CoroutineScope = application.applicationScope
        val dataStore = application.applicationContext.backupDataStore
        val strings = AndroidStringProvider(application.applicationContext)
        // This is a lambda rather than a value, so each call reads the network and charging state
        // at that moment. A missing system service, no active network or missing capabilities all
        // give false through the == true checks; for example, with no active network,
        // networkCapabilities is null and isOnWifi is false.
        val runConditions = {
            val connectivityManager = application.applicationContext.getSystemService(ConnectivityManager::class.java)
            val networkCapabilities = connectivityManager?.activeNetwork?.let {
                connectivityManager.getNetworkCapabilities(it)
            }
            val isOnWifi = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            val batteryManager = application.applicationContext.getSystemService(BatteryManager::class.java)
            val isCharging = batteryManager?.isCharging == true
            BackupRunConditions(
                isOnWifi = isOnWifi,
                isCharging = isCharging,
            )
        }
        // It is built on each call, and its invoke is passed as a function reference so the
        // composer can reload groups and then messages.
        val reload = ComposeBackupVendorsReload(
            groupRepository = groupRepository,
            messageRepository = messageRepository,
        )
        // The arguments are positional, so their order must match the parameter list of
        // composeAll.
        return BackupSeatComposer.composeAll(
            identityRepository,
            pinnedConsentStore,
            groupStore,
            messageStore,
            invitationStore,
            blossomClient,
            httpClient,
            filesDir,
            scope,
            dataStore,
            strings,
            runConditions,
            reload::invoke,
            alreadyComposed,
        )
    }
}
