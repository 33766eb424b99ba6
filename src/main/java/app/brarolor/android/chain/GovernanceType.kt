package app.brarolor.android.chain

/** How a group governs itself, as the contracts manifest names it ([wireValue]). */
enum class GovernanceType(val wireValue: String) {
    Tyranny("tyranny"),
    OneOnOne("one_on_one"),
    Anarchy("anarchy"),
    ;

    companion object {
        /** Unknown wire strings yield null, so manifest entries of other types are dropped. */
        fun fromWire(value: String): GovernanceType? = entries.firstOrNull { it.wireValue == value }
    }
}
