package app.brarolor.android.chats

import app.brarolor.android.moderation.ViolationClass

/** What asking for the classes a message can be reported under gave. */
sealed interface ReportClassesOutcome {
    /** The consented authority takes reports under [classes]. */
    data class Available(val classes: List<ViolationClass>) : ReportClassesOutcome

    /** No authority is consented to and registered. */
    data object MandateRequired : ReportClassesOutcome

    /** The authority lists no classes. */
    data object NoClasses : ReportClassesOutcome

    /** The classes could not be had this time. */
    data object TransientFailure : ReportClassesOutcome
}
