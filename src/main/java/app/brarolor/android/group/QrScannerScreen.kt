package app.brarolor.android.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brarolor.android.strings.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** One camera frame: its luminance (the Y plane of a YUV frame), one byte a pixel, row by row. */
class CameraFrame(val width: Int, val height: Int, val luminance: ByteArray)

/**
 * The camera: a device, so a plain stand-in. Whatever [feed] is given reaches the open scanner as
 * its next frame, as a preview's frames would.
 */
object StandInCamera {
    private val _frames = MutableSharedFlow<CameraFrame>(extraBufferCapacity = 8)
    val frames: SharedFlow<CameraFrame> = _frames.asSharedFlow()

    fun feed(frame: CameraFrame) {
        _frames.tryEmit(frame)
    }
}

/** The text of the QR code in [frame], or null when it shows none. */
fun decodeQr(frame: CameraFrame): String? = try {
    val source = PlanarYUVLuminanceSource(frame.luminance, frame.width, frame.height, 0, 0, frame.width, frame.height, false)
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
} catch (e: ReaderException) {
    null
}

/** The camera's view with a hint; hands the first QR code it reads to [onPayload]. */
@Composable
fun QrScannerScreen(onPayload: (String) -> Unit, onCancel: () -> Unit) {
    val payload = rememberUpdatedState(onPayload)
    LaunchedEffect(Unit) {
        StandInCamera.frames.collect { frame ->
            decodeQr(frame)?.let {
                payload.value(it)
                return@collect
            }
        }
    }
    Column(
        Modifier.fillMaxSize().background(Color.Black).padding(24.dp).testTag("scan.root"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
    ) {
        Box(Modifier.size(240.dp).background(Color.DarkGray))
        Text(stringResource(R.string.qr_scanner_hint), color = Color.White)
        TextButton(onClick = onCancel, modifier = Modifier.testTag("scan.cancel")) {
            Text(stringResource(R.string.cancel), color = MaterialTheme.colorScheme.inversePrimary)
        }
    }
}
