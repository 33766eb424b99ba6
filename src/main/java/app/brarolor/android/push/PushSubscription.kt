package app.brarolor.android.push

import kotlinx.serialization.Serializable

/** One identity's inbox, as the push gateway watches it: its inbox tag on each of [relayURLs]. */
@Serializable
data class PushSubscription(
    val inboxTag: String,
    val relayURLs: List<String>,
)
