package app.brarolor.android.moderation

/** Persistence of report filings. */
interface ReportFilingStore {
    /**
     * Loaded records may be unresolved attempts; check isResolved before relying on receipt.
     */
    suspend fun load(): List<ReportFilingRecord>
    suspend fun save(records: List<ReportFilingRecord>)
}
