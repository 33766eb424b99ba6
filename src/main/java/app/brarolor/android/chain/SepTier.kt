package app.brarolor.android.chain

/** The size tier of a group's membership proof; [raw] is the stored and on-chain value. */
enum class SepTier(val raw: Int) {
    SMALL(0),
    MEDIUM(1),
    LARGE(2),
    ;

    companion object {
        /** The tier stored as [raw]; an unknown value reads as [SMALL]. */
        fun fromRaw(raw: Int): SepTier = entries.firstOrNull { it.raw == raw } ?: SMALL
    }
}
