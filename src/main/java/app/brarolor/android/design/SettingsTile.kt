package app.brarolor.android.design

import androidx.compose.ui.graphics.Color

/** The fills of the icon tiles beside settings rows, one colour a kind of row. */
object SettingsTile {
    val purple = Color(0xFF8B3DFD)
    val red = Color(0xFFE5484D)
    val blue = Color(0xFF3D7BFD)
    val green = Color(0xFF24A148)
}
