package app.brarolor.android.moderation.ui

import app.brarolor.android.moderation.CaseNotice

/** Where the moderation gate stands; the moderation part adds the states before it lets the app run. */
sealed interface RootGate {
    /** The app runs; [openCases] are the cases still open against the user. */
    data class Operational(val openCases: List<CaseNotice>) : RootGate
}
