/*
 * The whole log is one JSON value under the key "handled", and an absent value reads as an empty
 * log. Reads decode the current snapshot. Every write goes through change, which decodes, updates
 * and re-encodes inside a single DataStore edit, so concurrent writes apply one after another.
 */
package app.brarolor.android.group

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * [HandledIntroRequestLog] in its DataStore, as one JSON value: the handled ids with the intro key
 * each came in on (the newest [HandledIntroRequestLog.MAX_ENTRIES]), and the declined collapse keys.
 */
class DataStoreHandledIntroRequestLog(private val dataStore: DataStore<Preferences>) : HandledIntroRequestLog {
    @Serializable
    private class Log(val handled: List<Pair<String, String>> = emptyList(), val declined: Set<String> = emptySet())

    override suspend fun handledIds(): Set<String> = read().handled.mapTo(mutableSetOf()) { it.first }

    /**
     * New pairs are appended and takeLast keeps the newest MAX_ENTRIES. A repeated id is stored
     * again rather than merged, and handledIds collapses repeats into a set.
     */
    override suspend fun record(id: String, introPublicKeyHex: String) =
        change { Log((it.handled + (id to introPublicKeyHex)).takeLast(HandledIntroRequestLog.MAX_ENTRIES), it.declined) }

    override suspend fun declinedCollapseKeys(): Set<String> = read().declined

    override suspend fun recordDeclined(collapseKey: String) = change { Log(it.handled, it.declined + collapseKey) }

    /**
     * Reconcile keeps only entries whose intro key is still live, and prune drops those on
     * retiring keys. Neither touches the declined set.
     */
    override suspend fun reconcile(livePublicKeysHex: Set<String>) =
        change { log -> Log(log.handled.filter { it.second in livePublicKeysHex }, log.declined) }

    override suspend fun prune(retiringPublicKeysHex: Set<String>) =
        change { log -> Log(log.handled.filterNot { it.second in retiringPublicKeysHex }, log.declined) }

    private suspend fun read(): Log = dataStore.data.first()[KEY]?.let { Json.decodeFromString(Log.serializer(), it) } ?: Log()

    /**
     * The log is decoded inside edit rather than through read, so the update sees the value it
     * replaces.
     */
    private suspend fun change(update: (Log) -> Log) {
        dataStore.edit { prefs ->
            val log = prefs[KEY]?.let { Json.decodeFromString(Log.serializer(), it) } ?: Log()
            prefs[KEY] = Json.encodeToString(Log.serializer(), update(log))
        }
    }

    private companion object {
        val KEY = stringPreferencesKey("handled")
    }
}
