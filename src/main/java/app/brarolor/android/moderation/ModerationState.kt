package app.brarolor.android.moderation

/**
 * Moderation state observed by the UI. [records] is the local mandate set.
 */
data class ModerationState(
    val loaded: Boolean = false,
    val records: List<MandateRecord> = emptyList(),
) {
    /**
     * The first active mandate issued to [userKey], if any.
     */
    fun activeMandate(userKey: String): MandateRecord? =
        records.firstOrNull { it.isActive && it.mandate.user == userKey }
}
