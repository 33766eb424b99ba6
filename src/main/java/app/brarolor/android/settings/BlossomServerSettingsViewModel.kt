/*
 * Specializes the generic endpoint settings view model for media servers. The base class gets the
 * repository's snapshots, the https scheme, the invalid-address message and the optional write
 * scope, and this class supplies only the two storage calls.
 */
package app.brarolor.android.settings

import app.brarolor.android.recovery.StringProvider
import app.brarolor.android.strings.R
import app.brarolor.android.transport.blossom.BlossomServerEndpoint
import app.brarolor.android.transport.blossom.BlossomServersConfiguration
import app.brarolor.android.transport.blossom.BlossomServersRepository
import kotlinx.coroutines.CoroutineScope

/** The media servers list: add a custom `https://` server, remove one. */
class BlossomServerSettingsViewModel(
    private val repository: BlossomServersRepository,
    strings: StringProvider,
    writeScope: CoroutineScope?,
) : EndpointSettingsViewModel<BlossomServersConfiguration, BlossomServerSettingsState>(
    repository.snapshots, "https", strings.get(R.string.relayer_custom_invalid), writeScope, ::BlossomServerSettingsState,
) {
    /**
     * Wraps the URL as a custom server entry before storing it.
     */
    override suspend fun add(url: String) {
        repository.addEndpoint(BlossomServerEndpoint.custom(url))
    }

    /**
     * Removes by URL alone, without any name or other field.
     */
    override suspend fun removeEndpoint(url: String) {
        repository.removeEndpoint(url)
    }
}
