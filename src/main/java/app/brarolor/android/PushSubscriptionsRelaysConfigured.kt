package app.brarolor.android

import app.brarolor.android.transport.nostr.NostrRelaysConfiguration

/** True once relays exist or the user has interacted with relay settings. */
internal fun pushSubscriptionsRelaysConfigured(configuration: NostrRelaysConfiguration): Boolean =
    configuration.endpoints.isNotEmpty() || configuration.hasUserInteracted
