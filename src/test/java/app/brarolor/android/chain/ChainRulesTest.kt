/*
 * Checks the pure rules of the chain configuration with no network involved. One test covers how a
 * relayer URL is chosen under the PRIMARY and RANDOM strategies. Another covers how a raw
 * contracts manifest is cleaned and ordered. A third covers how a stored pin resolves to a
 * contract binding. Two fixed endpoints on the same network serve as the relayer inputs, and
 * manifests are built inline.
 */
package app.brarolor.android.chain

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChainRulesTest {
    private val a = RelayerEndpoint("a", "https://a.test", listOf("testnet"))
    private val b = RelayerEndpoint("b", "https://b.test", listOf("testnet"))

    @Test
    fun selectUrlHonoursThePrimaryAndFallsBackToTheFirst() {
        // With no endpoints there is nothing to pick, so the result is null.
        assertNull(RelayerConfiguration.empty.selectUrl())
        val primary = RelayerConfiguration(listOf(a, b), primaryUrl = b.url, strategy = RelayerStrategy.PRIMARY)
        assertEquals(b.url, primary.selectUrl())
        // A primary URL that no endpoint has falls back to the first endpoint, a, not to null.
        assertEquals(a.url, primary.copy(primaryUrl = "https://gone.test").selectUrl())
        val random = RelayerConfiguration(listOf(a, b), strategy = RelayerStrategy.RANDOM)
        // Fifty seeded draws are deterministic yet must reach both URLs, so RANDOM draws from
        // every endpoint.
        assertEquals(setOf(a.url, b.url), (1..50).map { random.selectUrl(Random(it)) }.toSet())
    }

    @Test
    fun fromRawDropsMalformedReleasesAndUnknownEntriesNewestFirst() {
        val manifest = ContractsManifest.fromRaw(
            RawContractsManifest(
                version = 1,
                releases = listOf(
                    RawContractRelease("v1", "2026-01-01T00:00:00Z", listOf(RawContractEntry("testnet", "tyranny", "C1"))),
                    RawContractRelease("bad", "yesterday", listOf(RawContractEntry("testnet", "tyranny", "CX"))),
                    RawContractRelease(
                        "v2",
                        "2026-02-01T00:00:00Z",
                        listOf(RawContractEntry("moon", "tyranny", "CY"), RawContractEntry("public", "anarchy", "C2")),
                    ),
                ),
            ),
        )
        // The release dated "yesterday" cannot be parsed and is dropped; the rest sort by date, so
        // February's v2 comes before January's v1.
        assertEquals(listOf("v2", "v1"), manifest.releases.map { it.release })
        // In v2, the entry on the unknown network "moon" is dropped, and the strings "public" and
        // "anarchy" map to the Public and Anarchy enum values.
        assertEquals(listOf(ContractEntry(ContractNetwork.Public, GovernanceType.Anarchy, "C2")), manifest.releases[0].contracts)
    }

    @Test
    fun bindingTakesAUsablePinElseTheNewestRelease() {
        val key = AnchorSelectionKey(ContractNetwork.Testnet, GovernanceType.Tyranny)
        val manifest = ContractsManifest(
            1,
            listOf(
                ContractRelease("v2", java.time.Instant.parse("2026-02-01T00:00:00Z"), listOf(ContractEntry(key.network, key.type, "C2"))),
                ContractRelease("v1", java.time.Instant.parse("2026-01-01T00:00:00Z"), listOf(ContractEntry(key.network, key.type, "C1"))),
            ),
        )
        // A pin naming a release in the manifest wins even though it is not the newest.
        assertEquals("C1", ContractsState(manifest, mapOf(key to "v1")).binding(key)?.contractId)
        // A pin to v0, which the manifest lacks, falls back to the newest release, giving C2.
        assertEquals("C2", ContractsState(manifest, mapOf(key to "v0")).binding(key)?.contractId)
        // Without a manifest nothing can be bound, whatever the pin.
        assertNull(ContractsState(null, mapOf(key to "v1")).binding(key))
        // No release has an entry for this network and type pair, so the result is null.
        assertNull(ContractsState(manifest, emptyMap()).binding(key.copy(type = GovernanceType.Anarchy)))
    }
}
