package app.brarolor.android

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import app.brarolor.android.identity.IdentityRepository
import app.brarolor.android.moderation.NoopDeviceAttestationProvider
import app.brarolor.android.push.PushGateway
import app.brarolor.android.push.PushRegistrationState
import app.brarolor.android.strings.R
import app.brarolor.android.transport.nostr.NostrRelaysRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** The channel new-message notifications are posted on; Settings opens its page when it is silenced. */
private const val MESSAGES_CHANNEL_ID = "messages"

/**
 * Starts push: the `messages` channel, the device's push token, and a [PushCoordinator] over the
 * push preferences in [dataStore] that registers each identity's inbox on the configured relays
 * with the gateway at [gatewayUrl], running on [scope]. Returns what the Settings row works with.
 */
internal fun startPush(
    context: Context,
    dataStore: DataStore<Preferences>,
    identityRepository: IdentityRepository,
    nostrRelaysRepository: NostrRelaysRepository,
    gatewayUrl: String,
    scope: CoroutineScope,
): PushUiDependencies {
    val notifications = NotificationManagerCompat.from(context)
    notifications.createNotificationChannel(
        NotificationChannelCompat.Builder(MESSAGES_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(context.getString(R.string.push_channel_name))
            .build(),
    )
    PlatformPushTokenService.start()
    val coordinator = PushCoordinator(
        dataStore,
        flow { pushSubscriptionsFlow(identityRepository, nostrRelaysRepository) },
        PushTokenRelay.tokens,
        PushGateway(OkHttpClient(), gatewayUrl),
        PlayIntegrityPushAttestation(NoopDeviceAttestationProvider),
    )
    scope.launch { coordinator.run() }
    // A failure (the gateway out of reach) leaves the state as it was; the row shows it.
    return PushUiDependencies(
        enabledFlow = coordinator.enabled,
        registeredFlow = coordinator.state.map { it == PushRegistrationState.Registered },
        registrationState = coordinator.state,
        enable = { scope.launch { runCatching { enablePushCoordinator(coordinator) } } },
        disable = { scope.launch { runCatching { disablePushCoordinator(coordinator) } } },
        checkRevocation = { scope.launch { runCatching { coordinator.checkRevocation() } } },
        // Both the app's notifications and its messages channel must be on.
        notificationsRenderable = {
            notifications.areNotificationsEnabled() &&
                notifications.getNotificationChannelCompat(MESSAGES_CHANNEL_ID)?.importance !=
                NotificationManagerCompat.IMPORTANCE_NONE
        },
    )
}
