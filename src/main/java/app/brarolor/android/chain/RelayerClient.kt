package app.brarolor.android.chain

import app.brarolor.android.foundation.Base64ByteArraySerializer
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Why the chain could not be reached or refused an anchor. */
sealed class RelayerError(message: String) : Exception(message) {
    /** No relayer in Settings, or no contract for the network and type. */
    class NotConfigured(what: String) : RelayerError("not configured: $what")

    /** The relayer answered with a refusal (a stale epoch or commitment, a malformed request). */
    class Rejected(val code: Int, reason: String) : RelayerError("refused ($code): $reason")
}

/**
 * Anchors group commitments through the relayer picked by [RelayerConfiguration.selectUrl], on the
 * contract pinned for the app's network and the group's type ([ContractsState.binding]), and reads
 * a group's commitment history back.
 */
class RelayerClient(
    private val http: OkHttpClient,
    private val relayers: RelayerRepository,
    private val contracts: ContractsRepository,
    private val network: NetworkPreferenceProvider,
) {
    @Serializable
    private class AnchorPayload(
        @SerialName("group_id") @Serializable(with = Base64ByteArraySerializer::class) val groupId: ByteArray,
        val epoch: ULong,
        @Serializable(with = Base64ByteArraySerializer::class) val commitment: ByteArray,
        @SerialName("commitment_old") @Serializable(with = Base64ByteArraySerializer::class) val commitmentOld: ByteArray? = null,
        @Serializable(with = Base64ByteArraySerializer::class) val proof: ByteArray? = null,
    )

    @Serializable
    private class History(val entries: List<SepCommitmentEntry>)

    /** Anchors a new group's first commitment, at epoch 0. */
    suspend fun anchorCreate(type: SepGroupType, groupId: ByteArray, commitment: ByteArray): SepCommitmentEntry =
        post(type, "anchor", AnchorPayload.serializer(), AnchorPayload(groupId, 0UL, commitment), SepCommitmentEntry.serializer())

    /** Anchors an update carried by [proof]: from its old commitment to its new one, one epoch on. */
    suspend fun anchorUpdate(type: SepGroupType, groupId: ByteArray, proof: GroupUpdateProof): SepCommitmentEntry = post(
        type, "anchor", AnchorPayload.serializer(),
        AnchorPayload(groupId, proof.epochNew(), proof.commitmentNew, proof.commitmentOld, proof.proof),
        SepCommitmentEntry.serializer(),
    )

    /** The group's anchored commitments, oldest first, at most [maxEntries]. */
    suspend fun history(type: SepGroupType, groupId: ByteArray, maxEntries: UInt = 64u): List<SepCommitmentEntry> =
        post(type, "history", GetHistoryPayload.serializer(), GetHistoryPayload(groupId, maxEntries), History.serializer()).entries

    private suspend fun <I, O> post(type: SepGroupType, verb: String, inSerializer: KSerializer<I>, body: I, outSerializer: KSerializer<O>): O {
        val url = relayers.snapshots.value.configuration.selectUrl() ?: throw RelayerError.NotConfigured("relayer")
        val governance = GovernanceType.fromWire(type.name.lowercase()) ?: throw RelayerError.NotConfigured("type $type")
        val contractNetwork = if (network.current() == AppNetwork.Mainnet) ContractNetwork.Public else ContractNetwork.Testnet
        val binding = contracts.snapshots.value.binding(AnchorSelectionKey(contractNetwork, governance))
            ?: throw RelayerError.NotConfigured("contract for ${contractNetwork.wireValue}/${governance.wireValue}")
        val request = Request.Builder()
            .url("${url.trimEnd('/')}/v1/contracts/${binding.contractId}/$verb")
            .post(json.encodeToString(inSerializer, body).toRequestBody("application/json".toMediaType()))
            .build()
        return withContext(Dispatchers.IO) {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: throw IOException("empty response body")
                if (!response.isSuccessful) throw RelayerError.Rejected(response.code, text)
                json.decodeFromString(outSerializer, text)
            }
        }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
