/*
 * Runs the repository's bootstrap before start; if bootstrap throws, start never runs.
 */
package app.brarolor.android

import app.brarolor.android.discovery.DiscoveryRepository

// Bootstrap, then start discovery.
suspend fun startDiscovery(repository: DiscoveryRepository) {
    repository.bootstrap()
    repository.start()
}
