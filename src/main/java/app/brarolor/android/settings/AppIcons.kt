/*
 * Gathers the icons the Settings rows use under fixed names, most of them aliases of Material
 * filled icons. Two shapes are drawn here as vectors by the private placeholder builder. That
 * builder fills one path in black on a 24 by 24 viewport using the even-odd rule.
 */
package app.brarolor.android.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * The icons of the Settings rows: Material icons, and for the Onym mark and Blossom servers, which
 * have no Material icon, a plain placeholder shape each (a ring, a diamond).
 */
internal object AppIcons {
    val Identity: ImageVector = Icons.Filled.Person
    val Key: ImageVector = Icons.Filled.Key
    val NetworkCheck: ImageVector = Icons.Filled.NetworkCheck
    val QuestionAnswer: ImageVector = Icons.Filled.QuestionAnswer
    val WarningAmber: ImageVector = Icons.Filled.WarningAmber
    val BackupAndroid: ImageVector = Icons.Filled.Backup
    val CloudUpload: ImageVector = Icons.Filled.CloudUpload
    val DeleteForever: ImageVector = Icons.Filled.DeleteForever
    /**
     * The auto-mirrored version flips horizontally in right-to-left layouts.
     */
    val ExitToApp: ImageVector = Icons.AutoMirrored.Filled.ExitToApp
    val HealthAndSafety: ImageVector = Icons.Filled.HealthAndSafety

    /** A ring: the outer circle less the inner one (even-odd). */
    val Onym: ImageVector = placeholder("Onym") {
        // The outer circle has radius 10 and starts at the top point (12, 2). It ends a hundredth
        // of a unit away, because an arc whose end point equals its start draws nothing.
        moveTo(12f, 2f)
        arcTo(10f, 10f, 0f, true, true, 11.99f, 2f)
        // The inner circle has radius 6 and is drawn with the opposite sweep. Under even-odd
        // filling its area is left unfilled, which leaves the hole of the ring.
        moveTo(12f, 6f)
        arcTo(6f, 6f, 0f, true, false, 12.01f, 6f)
        close()
    }

    /** A diamond. */
    val Blossom: ImageVector = placeholder("Blossom") {
        // The corners sit at the midpoints of the viewport's edges, 2 units in from each side.
        moveTo(12f, 2f)
        lineTo(22f, 12f)
        lineTo(12f, 22f)
        lineTo(2f, 12f)
        close()
    }

    /**
     * The size is 24 dp over a 24-unit viewport, so one path unit is one dp.
     */
    private fun placeholder(name: String, shape: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .apply { path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, pathBuilder = shape) }
            .build()
}
