package app.brarolor.android

import app.brarolor.android.identity.IdentityId
import app.brarolor.android.identity.IdentitySummary

/**
 * Active identity's BLS pubkey as lowercase hex, or null when no
 * active identity is selected, no summary matches it, or the row
 * didn't persist a pubkey.
 */
internal class ActiveBlsPubkeyHex {
    suspend operator fun invoke(summaries: List<IdentitySummary>, activeId: IdentityId?): String? {
        // On duplicate ids the first matching summary wins; a null activeId skips the search.
        val summary = activeId?.let { id -> summaries.firstOrNull { it.id == id } }
        val pubkey = summary?.blsPublicKey
        // Two lowercase zero-padded digits per byte, e.g. bytes 0x0A, 0xFF give "0aff"; an empty
        // key gives "".
        return pubkey?.joinToString("") { "%02x".format(it) }
    }
}
