package app.brarolor.android.moderation

/** The enforcement backend's answer to a [GateCheckRequest]. */
sealed interface GateCheckResult {
    /** The release may run; [openCases] are the cases open against the request's users. */
    data class Clear(val openCases: List<CaseNotice> = emptyList()) : GateCheckResult

    /** The release is banned. */
    data class Banned(val state: BanState) : GateCheckResult
}
