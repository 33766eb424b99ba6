package app.brarolor.android

import app.brarolor.android.group.CameraFrame
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** A camera frame of [text] as a QR code, four pixels a module, black on white. */
fun qrFrame(text: String): CameraFrame {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
    val scale = 4
    val width = matrix.width * scale
    val height = matrix.height * scale
    val luminance = ByteArray(width * height) { i -> if (matrix[i % width / scale, i / width / scale]) 0 else -1 }
    return CameraFrame(width, height, luminance)
}

/** Opens [link] from outside the app, as another app's VIEW intent reaches the running activity. */
fun openLink(activity: androidx.activity.ComponentActivity, link: String) {
    androidx.activity.ComponentActivity::class.java.getDeclaredMethod("onNewIntent", android.content.Intent::class.java)
        .apply { isAccessible = true }
        .invoke(activity, android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link)))
}
