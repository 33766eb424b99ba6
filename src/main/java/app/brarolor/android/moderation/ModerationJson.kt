package app.brarolor.android.moderation

import java.security.MessageDigest
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

/** Shared [kotlinx.serialization] config for the moderation models.
 *  `explicitNulls = false` omits `null` fields from the output, and
 *  unknown keys are ignored on decode. */
internal object ModerationJson {
    /**
     * The explicitNulls setting is experimental, so it needs this opt-in.
     */
    @OptIn(ExperimentalSerializationApi::class)
    val json: Json = Json {
        explicitNulls = false
        // Extra keys are skipped instead of failing the decode.
        ignoreUnknownKeys = true
    }
}

fun sha256(bytes: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(bytes)

/**
 * Lowercase hex, two digits per byte: 32 digest bytes give 64 characters.
 */
fun sha256Hex(bytes: ByteArray): String =
    sha256(bytes).joinToString("") { "%02x".format(it) }
