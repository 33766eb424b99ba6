package app.brarolor.android.backup

/** Supplies the operator's component id to the settings flow. */
class ComposeOneSettingsFlow internal constructor(
    private val manifest: BackupOperatorManifest,
) {
    /** The component id of the configured operator. */
    suspend operator fun invoke(): String = manifest.componentId
}
