package app.brarolor.android.moderation

/**
 * The gate's resolved state. `Unknown` and `GateCheckRequired` are kept distinct so callers
 * can tell "never run" from "ran and could not verify".
 */
sealed interface GateStatus {
    /** Not yet run for this account. */
    data object Unknown : GateStatus

    /** No signature check applies. */
    data object NotMandated : GateStatus

    /** Verified clean, with any open cases. */
    data class Operational(val openCases: List<CaseNotice> = emptyList()) : GateStatus

    /** This release is banned. */
    data class Banned(val state: BanState) : GateStatus

    /** The check could not complete. */
    data class GateCheckRequired(val reason: CheckRequiredReason) : GateStatus
}
