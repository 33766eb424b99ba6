package app.brarolor.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.robolectric.annotation.GraphicsMode

/**
 * [StartApp] with Robolectric's native graphics, which exist for Linux x86_64 only: also writes
 * the last screen to target/start/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppScreenshot : StartApp() {
    override fun afterStart(activity: Activity) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start/screen.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
