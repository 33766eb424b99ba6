package app.brarolor.android

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import app.brarolor.android.identity.toHex
import app.brarolor.android.push.PushAttestationProvider
import app.brarolor.android.push.PushAttestationToken
import app.brarolor.android.push.PushGateway
import app.brarolor.android.push.PushRegistration
import app.brarolor.android.push.PushRegistrationState
import app.brarolor.android.push.PushSubscription
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

/**
 * Keeps the push gateway holding this device's [subscriptions] under its push token from [tokens]
 * while push is on (the flag in [dataStore]): registers them, attested by [attestation], again
 * whenever they or the token change, retries a failed registration, and registers again when the
 * gateway is found to have revoked it.
 */
class PushCoordinator(
    private val dataStore: DataStore<Preferences>,
    private val subscriptions: Flow<List<PushSubscription>?>,
    private val tokens: StateFlow<String?>,
    private val gateway: PushGateway,
    private val attestation: PushAttestationProvider,
) {
    private val _state = MutableStateFlow<PushRegistrationState>(PushRegistrationState.Idle)

    /** Where the registration stands; [PushRegistrationState.Idle] while push is off. */
    val state: StateFlow<PushRegistrationState> = _state.asStateFlow()

    /** Whether the user has turned push on. */
    val enabled: Flow<Boolean> = dataStore.data.map { it[ENABLED] ?: false }

    /** Counts the revocations noticed, so each one starts a new registration. */
    private val revocations = MutableStateFlow(0)

    /** Runs until its scope ends; nothing is sent until identities and relays are ready. */
    suspend fun run() {
        combine(enabled, subscriptions.filterNotNull(), tokens.filterNotNull(), revocations) { on, current, token, _ ->
            if (on) PushRegistration(token, current) else null
        }.collectLatest { registration ->
            if (registration == null) _state.value = PushRegistrationState.Idle else register(registration)
        }
    }

    /** Turns push on; [run] then registers. */
    suspend fun enable() {
        dataStore.edit { it[ENABLED] = true }
    }

    /** Turns push off and has the gateway drop this device's subscriptions. */
    suspend fun disable() {
        dataStore.edit { it[ENABLED] = false }
        tokens.value?.let { gateway.unregister(it) }
    }

    /** On open: when the gateway no longer holds this device's registration, registers again. */
    suspend fun checkRevocation() {
        if (_state.value != PushRegistrationState.Registered) return
        val token = tokens.value ?: return
        if (!gateway.holds(token)) revocations.value++
    }

    /** Up to [MAX_ATTEMPTS] tries, waiting longer after each failure. */
    private suspend fun register(registration: PushRegistration) {
        _state.value = PushRegistrationState.Registering
        var attempt = 0
        while (true) {
            try {
                gateway.register(attested(registration))
                _state.value = PushRegistrationState.Registered
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                attempt++
                _state.value = PushRegistrationState.Failed(willRetry = attempt < MAX_ATTEMPTS)
            }
            if (attempt == MAX_ATTEMPTS) return
            delay(RETRY_DELAY_MS * attempt)
        }
    }

    /** The evidence is bound to the SHA-256 of the registration as the gateway reads it. */
    private suspend fun attested(registration: PushRegistration): PushRegistration {
        val hash = MessageDigest.getInstance("SHA-256").digest(PushGateway.encode(registration).toByteArray()).toHex()
        return when (val evidence = attestation.requestToken(hash)) {
            is PushAttestationToken.Token -> registration.copy(attestation = evidence.value)
            PushAttestationToken.Throttled -> throw IOException("device attestation throttled")
            PushAttestationToken.Unsupported -> registration
        }
    }

    private companion object {
        val ENABLED = booleanPreferencesKey("enabled")

        const val MAX_ATTEMPTS = 3

        /** Milliseconds: two seconds after the first failure, four after the second. */
        const val RETRY_DELAY_MS = 2_000L
    }
}
