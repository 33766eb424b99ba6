package app.brarolor.android.group

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.brarolor.android.strings.R
import kotlinx.coroutines.launch

/**
 * Scan-to-join host for an [IntroCapability]. Wraps the bare [QrScannerScreen]
 * with a coroutine scope to show the non-onym rejection hint in a snackbar,
 * and an attempt key that remounts the scanner after a rejected payload so it
 * can scan again. A valid onym-URI capability is handed to [onCapability].
 */
@Composable
fun ScanToJoinScreen(
    onCapability: (IntroCapability) -> Unit,
    onCancel: () -> Unit,
) {
    val snackbarHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Resolved during composition because stringResource is composable and can't be called from
    // the payload callback.
    val notOnymMsg = stringResource(R.string.scan_join_not_onym)
    var attempt by remember { mutableIntStateOf(0) }

    Box(modifier = Modifier.fillMaxSize()) {
        // Everything inside is rebuilt whenever attempt changes. State held outside, such as the
        // snackbar host and scope, survives that rebuild.
        key(attempt) {
            QrScannerScreen(
                onPayload = remember(onCapability, scope, notOnymMsg) {
                    { raw: String ->
                        val cap = DeeplinkCapture.introCapabilityFromUri(raw)
                        if (cap != null) {
                            onCapability(cap)
                        } else {
                            scope.launch { snackbarHost.showSnackbar(notOnymMsg) }
                            // Bumping the key disposes the scanner and mounts a fresh one so
                            // another code can be scanned. The snackbar keeps running because its
                            // scope belongs to the whole screen.
                            attempt++
                        }
                    }
                },
                onCancel = onCancel,
            )
        }
        // Declared after the scanner so it draws above the camera view.
        SnackbarHost(
            hostState = snackbarHost,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .systemBarsPadding(),
        )
    }
}
