package app.brarolor.android

/** The Settings "send read receipts" switch. */
internal suspend fun setReadReceipts(dependencies: AppDependencies, on: Boolean) {
    dependencies.readReceiptsPreferenceProvider.set(on)
}
