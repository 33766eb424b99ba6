/*
 * Turns a signed service manifest into a saved endpoint. It parses the manifest bytes, picks a
 * display label, then routes by seat to the relayer, Nostr relay or Blossom server repository.
 */
package app.brarolor.android

import app.brarolor.android.chain.RelayerEndpoint
import app.brarolor.android.chain.RelayerRepository
import app.brarolor.android.foundation.SignedServiceManifest
import app.brarolor.android.transport.blossom.BlossomServerEndpoint
import app.brarolor.android.transport.blossom.BlossomServersRepository
import app.brarolor.android.transport.nostr.NostrRelayEndpoint
import app.brarolor.android.transport.nostr.NostrRelaysRepository

suspend fun applySeatEndpoint(
    manifest: SignedServiceManifest,
    relayerRepository: RelayerRepository,
    nostrRelaysRepository: NostrRelaysRepository,
    blossomServersRepository: BlossomServersRepository,
) {
    val fields = SeatManifestFields(manifest.rawBytes)
    // If the name is null or empty, the label falls back to the component id without its
    // "onym:component:" prefix; for example "onym:component:alpha" gives "alpha".
    val label = fields.name.orEmpty().ifEmpty {
        manifest.componentId.removePrefix("onym:component:")
    }
    // Unknown seats add nothing, and so do manifests with no endpoint of the accepted scheme.
    // Notary and blob storage need https, message transport needs wss, and a notary without
    // networks gets the defaults.
    when (manifest.seat) {
        "notary" -> fields.firstEndpointUri(setOf("https"))?.let {
            relayerRepository.addEndpoint(
                RelayerEndpoint(
                    name = label,
                    url = it,
                    networks = fields.networks ?: DiscoveryBackedKnownRelayersFetcher.DEFAULT_NETWORKS,
                ),
            )
        }
        "transport.message" -> fields.firstEndpointUri(setOf("wss"))?.let {
            nostrRelaysRepository.addEndpoint(
                NostrRelayEndpoint(url = it, name = label, isDefault = false),
            )
        }
        "blob.storage" -> fields.firstEndpointUri(setOf("https"))?.let {
            blossomServersRepository.addEndpoint(
                BlossomServerEndpoint(url = it, name = label, isDefault = false),
            )
        }
    }
}
