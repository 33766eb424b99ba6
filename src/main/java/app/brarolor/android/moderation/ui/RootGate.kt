package app.brarolor.android.moderation.ui

import app.brarolor.android.moderation.BanState
import app.brarolor.android.moderation.CaseNotice
import app.brarolor.android.moderation.CheckRequiredReason

/** Where the moderation gate stands: whether the app runs, and what it shows when it does not. */
sealed interface RootGate {
    /** The app runs; [openCases] are the cases still open against the user. */
    data class Operational(val openCases: List<CaseNotice>) : RootGate

    /** This release is banned: the app shows [state] instead of running. */
    data class Banned(val state: BanState) : RootGate

    /** The gate could not verify this release, for [reason]: the app asks for a check. */
    data class CheckRequired(val reason: CheckRequiredReason) : RootGate
}
