package app.brarolor.android.moderation.ui

import app.brarolor.android.moderation.AppealReceipt
import app.brarolor.android.moderation.ModerationRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Drives the appeal of the case [caseId]: the statement, then the authority's receipt. */
class CaseAppealController(val caseId: String, private val repository: ModerationRepository) {
    /** The statement being written. */
    val statement = MutableStateFlow("")

    /** Null until submitted; then [Result] of the authority's receipt or the failure. */
    private val mutableOutcome = MutableStateFlow<Result<AppealReceipt>?>(null)
    val outcome: StateFlow<Result<AppealReceipt>?> = mutableOutcome.asStateFlow()

    /** Files the statement as this case's appeal. */
    suspend fun submit() {
        mutableOutcome.value = try {
            Result.success(repository.appeal(caseId, statement.value))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
