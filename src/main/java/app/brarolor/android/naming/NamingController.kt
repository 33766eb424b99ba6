package app.brarolor.android.naming

import android.content.SharedPreferences
import app.brarolor.android.identity.IdentityId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-scoped owner of BSN naming reads + opt-in state. Owns the shared
 * [BsnNamingClient] and the enabled-identity membership, so every naming
 * call site reads the SAME instance.
 */
class NamingController(
    private val preferences: SharedPreferences,
    private val holder: suspend (IdentityId) -> Holder,
) {
    /** Everything an owner needs to register on BSN: its subject, its
     *  Stellar account, and its signer. */
    data class Holder(
        val subject: String,
        val stellarAccount: String,
        val sign: suspend (ByteArray) -> ByteArray,
    )

    val client: BsnNamingClient = BsnNamingClient()

    // Opted-in owners are the preference keys stored as `true`.
    private val consent = MutableStateFlow(
        preferences.all.filterValues { it == true }.keys.toSet(),
    )
    val enabled: StateFlow<Set<String>> = consent.asStateFlow()

    fun enable(
        owner: String,
        value: Boolean,
    ) {
        preferences.edit().putBoolean(owner, value).apply()
        // Set arithmetic makes repeated enables or disables no-ops, and the flow mirrors the
        // preference without rereading it.
        consent.value = if (value) consent.value + owner else consent.value - owner
    }

    /** Identity removal: drop the owner's opt-in. */
    fun remove(owner: String) {
        // Going through enable also drops the owner from the flow.
        enable(owner, false)
        // Then the false entry that enable just wrote is deleted, so no key for the owner remains.
        preferences.edit().remove(owner).apply()
    }

    /** Resolve [owner]'s register-on-BSN material. */
    suspend fun holder(owner: String): Holder = holder(IdentityId(owner))
}
