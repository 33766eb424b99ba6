package app.brarolor.android

import app.brarolor.android.group.IntroKeyEntry
import app.brarolor.android.identity.IdentityId

/**
 * Intro keys owned by the active identity. Returns an empty list when
 * no identity is active.
 */
fun filterActiveKeys(
    entries: List<IntroKeyEntry>,
    currentIdentityId: IdentityId?,
): List<IntroKeyEntry> = currentIdentityId?.let { id ->
    entries.filter { it.ownerIdentityId == id }
} ?: emptyList()
