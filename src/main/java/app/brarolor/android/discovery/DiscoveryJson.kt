package app.brarolor.android.discovery

import kotlinx.serialization.json.Json

/** Strict JSON decoder for the discovery wire formats. Unknown keys throw. */
internal object DiscoveryJson {
    /**
     * False is also the kotlinx default; any extra wire field fails decoding.
     */
    val strict: Json = Json { ignoreUnknownKeys = false }
}
