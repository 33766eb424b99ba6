package app.brarolor.android

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import app.brarolor.android.group.DataStoreIntroKeyStore
import app.brarolor.android.identity.IdentityRepository
import kotlinx.coroutines.launch

/**
 * Starts the invite and join part: the intro keys behind the invite links, dropped with the
 * identity that owns them.
 */
internal fun startJoins(
    application: OnymApplication,
    introKeysDataStore: DataStore<Preferences>,
    identityRepository: IdentityRepository,
): JoinParts {
    val scope = application.applicationScope
    val introKeyStore = DataStoreIntroKeyStore(introKeysDataStore)
    identityRepository.removalListeners += { deleteIntroKeysForOwner(it, introKeyStore) }
    scope.launch { introKeyStore.start() }
    return JoinParts(introKeyStore)
}
