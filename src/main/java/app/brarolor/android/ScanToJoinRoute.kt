/*
 * Shows the scan-to-join screen and hands a scanned capability back to the caller through shared
 * mutable state instead of a navigation argument.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import app.brarolor.android.group.IntroCapability
import app.brarolor.android.group.ScanToJoinScreen

@Composable
fun AnimatedContentScope.ScanToJoinRoute(
    navController: NavHostController,
    scannedCapabilityEncoded: MutableState<String?>,
) {
    ScanToJoinScreen(
        onCapability = remember(navController, scannedCapabilityEncoded) {
            { capability: IntroCapability ->
                navController.popBackStack()
                // The capability is stored in encoded form; cancelling pops without writing, so
                // the state changes only after a successful scan.
                scannedCapabilityEncoded.value = capability.encode()
            }
        },
        onCancel = remember(navController) { { navController.popBackStack() } },
    )
}
