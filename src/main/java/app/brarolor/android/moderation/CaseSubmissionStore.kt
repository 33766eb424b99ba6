/*
 * Suspending persistence that loads and saves the whole list of case submission records.
 */
package app.brarolor.android.moderation

/** Persistence for [CaseSubmissionRecord]s. */
interface CaseSubmissionStore {
    suspend fun load(): List<CaseSubmissionRecord>
    suspend fun save(records: List<CaseSubmissionRecord>)
}
