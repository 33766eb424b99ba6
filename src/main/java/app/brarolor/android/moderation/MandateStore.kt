package app.brarolor.android.moderation

/**
 * Mandate persistence (issued records).
 */
interface MandateStore {
    suspend fun load(): List<MandateRecord>

    /**
     * Takes the whole record list rather than a single record.
     */
    suspend fun save(records: List<MandateRecord>)
}
