package app.brarolor.android.chain

/** The group types of the group protocol; the app creates tyrannies, and reads the others. */
enum class SepGroupType {
    TYRANNY,
    ONE_ON_ONE,
    ANARCHY,
    DEMOCRACY,
    OLIGARCHY,
}
