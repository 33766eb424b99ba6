package app.brarolor.android.design

import androidx.compose.ui.graphics.Color

/** The accent colours, e.g. for a group avatar or a sender's name. */
enum class OnymAccent(private val argb: Long) {
    Blue(0xFF3D7BFD),
    Purple(0xFF8B3DFD),
    Green(0xFF24A148),
    Orange(0xFFF07C1E),
    Pink(0xFFE0457B),
    Teal(0xFF1AA5A5),
    ;

    fun color(): Color = Color(argb)

    companion object {
        /** The same sender always gets the same accent, so a run of messages reads as one voice. */
        fun forSender(senderKey: String): OnymAccent = entries[Math.floorMod(senderKey.hashCode(), entries.size)]
    }
}
