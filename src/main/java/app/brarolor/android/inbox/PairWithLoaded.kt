package app.brarolor.android.inbox

/** Pair the latest snapshot with its loaded flag. */
internal fun pairWithLoaded(list: List<PendingChat>, loaded: Boolean): Pair<List<PendingChat>, Boolean> =
    list to loaded
