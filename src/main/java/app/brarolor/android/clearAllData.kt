package app.brarolor.android

/**
 * Clears every message on this device. Messages live in the message store, which comes with the
 * messaging part; until it lands there are none to clear.
 */
internal suspend fun clearAllData(dependencies: AppDependencies) {}
