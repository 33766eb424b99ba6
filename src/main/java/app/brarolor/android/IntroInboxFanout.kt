package app.brarolor.android

import app.brarolor.android.group.IntroInboxPump
import app.brarolor.android.group.IntroKeyStore
import app.brarolor.android.identity.IdentityRepository

import kotlinx.coroutines.flow.combine

/**
 * Wires `IntroKeyStore.entriesFlow` ⨝ `IdentityRepository.currentIdentityId`
 * into the [IntroInboxPump]'s `Flow<List<IntroKeyEntry>>`.
 *
 * Filter the keys to the active identity here so the pump only ever
 * sees keys of that identity. Without an active identity the pump gets
 * an empty list.
 */
internal suspend fun runIntroInboxFanout(
    pump: IntroInboxPump,
    introKeyStore: IntroKeyStore,
    identityRepository: IdentityRepository,
): Unit = pump.runFanout(
    combine(
        introKeyStore.entriesFlow,
        identityRepository.currentIdentityId,
        ::filterActiveKeys,
    ),
)
