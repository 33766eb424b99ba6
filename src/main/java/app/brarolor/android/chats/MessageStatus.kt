package app.brarolor.android.chats

/**
 * Delivery lifecycle of a message.
 */
enum class MessageStatus {
    PENDING,

    SENT,

    FAILED,

    RECEIVED,

    DELIVERED,

    READ,
    ;

    /**
     * Delivery ranking. FAILED and RECEIVED return `null` — they're not
     * ranked.
     */
    val deliveryRank: Int?
        get() =
            when (this) {
                // Ranks rise with progress: PENDING 0, SENT 1, DELIVERED 2, READ 3.
                PENDING -> 0
                SENT -> 1
                DELIVERED -> 2
                READ -> 3
                // Not ranked, so comparisons must handle null.
                FAILED, RECEIVED -> null
            }
}
