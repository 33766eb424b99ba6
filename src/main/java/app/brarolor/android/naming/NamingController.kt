package app.brarolor.android.naming

import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import app.brarolor.android.identity.IdentityId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject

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

    /** The offer of [account] to [owner], signed by the owner's key; the announcement is still to publish. */
    suspend fun proposeClaim(owner: IdentityId, account: String): JsonObject? {
        val offer = mutableStateOf<JsonObject?>(null)
        offerIdentity(this, owner.value, mutableStateOf(account), offer)
        return offer.value
    }

    /** Publishes the signed announcement of [record]; returns the name it gives [owner]. */
    suspend fun commit(owner: IdentityId, record: JsonObject): BsnNamingClient.Name? {
        val current = mutableStateOf<BsnNamingClient.Name?>(null)
        acceptRecord(this, owner.value, record, current, mutableStateOf(record))
        return current.value
    }

    /** [owner]'s current name, or null when none holds. */
    suspend fun lookup(owner: IdentityId): BsnNamingClient.Name? {
        val current = mutableStateOf<BsnNamingClient.Name?>(null)
        resolveName(this, owner.value, current)
        return current.value
    }

    /** Puts [name] in use for [owner]: its record is announced again, which renews it. */
    suspend fun useName(owner: IdentityId, name: BsnNamingClient.Name) {
        commit(owner, name.record)
    }

    /**
     * One lookup of every member's subject (member key to subject): the names that
     * still hold, by member key. A member without one, or whose lookup fails, is left out.
     */
    suspend fun resolveMembers(subjects: Map<String, String>): Map<String, BsnNamingClient.Name> =
        subjects.entries.mapNotNull { (member, subject) ->
            val name = try {
                client.resolve(subject)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            name?.takeIf { it.validUntil > System.currentTimeMillis() }?.let { member to it }
        }.toMap()
}
