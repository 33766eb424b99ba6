package app.brarolor.android.moderation

/** The enforcement backend's answer to a [GateCheckRequest]. */
sealed interface GateCheckResult {
    /** The release may run. */
    data object Clear : GateCheckResult

    /** The release is banned. */
    data class Banned(val state: BanState) : GateCheckResult
}
