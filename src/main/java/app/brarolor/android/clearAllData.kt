package app.brarolor.android

/**
 * Clears every message on this device.
 */
internal suspend fun clearAllData(dependencies: AppDependencies) {
    clearAllMessages(dependencies.messageRepository)
}
