package app.brarolor.android.chats

import app.brarolor.android.moderation.ReportableEvidence
import app.brarolor.android.moderation.ViolationClass

/** The thread's report sheet; none is shown while the view model's state is null. */
sealed interface ReportUiState {
    /** The evidence and the classes are being fetched. */
    data object Preparing : ReportUiState

    /** The message can't be reported, for [error] (null: its evidence could not be had). */
    data class Unavailable(val error: ReportError? = null) : ReportUiState

    /** Picking a class for [evidence] of [text]; [error] is the last submission's failure. */
    data class Form(
        val evidence: ReportableEvidence,
        val text: String,
        val hasImages: Boolean,
        val classes: List<ViolationClass>,
        val error: ReportError?,
    ) : ReportUiState

    data object Submitting : ReportUiState

    data object Filed : ReportUiState

    data object AlreadyFiled : ReportUiState
}
