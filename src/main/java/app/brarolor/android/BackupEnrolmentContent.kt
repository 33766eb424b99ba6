package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.backup.ui.BackupDisclosureItem
import app.brarolor.android.backup.ui.BackupEnrolmentLoadingScreen
import app.brarolor.android.backup.ui.BackupEnrolmentScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Content of the backup enrolment destination in `RootScreen`. Resolves the vendor from the
 * `componentId` argument and loads its enrolment disclosure, showing a loading screen until it
 * arrives and `BackupEnrolmentScreen` afterwards. On accept, the terms are accepted, a first
 * "Back up now" is run and the screen pops back.
 */
internal fun backupEnrolmentContent(
    navController: NavHostController,
    backupVendors: State<List<BackupUiDependencies>>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    content@{ stackEntry ->
        val componentId = stackEntry.arguments?.getString("componentId") ?: return@content
        // An unknown vendor id renders nothing.
        val backup =
            backupVendors.value.find { vendor -> vendor.componentId == componentId }
                ?: return@content
        val scope = rememberCoroutineScope()
        // Used only as an effect key: each increment restarts the fetch.
        var fetchToken by remember { mutableStateOf(0) }
        var disclosure by
            remember {
                mutableStateOf<Pair<List<BackupDisclosureItem>, String>?>(
                    null,
                )
            }
        val isFetchingDisclosure = remember { mutableStateOf(true) }
        // Re-runs on every retry, since each retry bumps fetchToken.
        LaunchedEffect(componentId, fetchToken) {
            // Set back to true on each retry, so the loading screen shows progress rather than the
            // failed state.
            isFetchingDisclosure.value = true
            // A null result keeps the loading screen up, with loading now false.
            disclosure = runCatching { backup.makeEnrolmentDisclosure() }.getOrNull()
            isFetchingDisclosure.value = false
        }
        // Copied to a local so the delegated property can be smart-cast to non-null.
        val raw = disclosure
        if (raw == null) {
            val loading = isFetchingDisclosure.value
            val onRetry: () -> Unit = { fetchToken = fetchToken + 1 }
            val onBack: () -> Unit = { navController.popBackStack() }
            BackupEnrolmentLoadingScreen(loading, onRetry, onBack)
        } else {
            val items = raw.first
            val scheduleDescription = raw.second
            val displayName = backup.displayName
            // `first` throws if no item has the id "termsId".
            val onAccept: () -> Unit = {
                // The accepted terms are identified by the value of the "termsId" item.
                val termsItem = items.first { item -> item.id == "termsId" }
                val consent = termsItem.value
                scope.launch {
                    // Terms are accepted before the first backup runs.
                    backup.acceptEnrolment(consent)
                    backup.backUpNow()
                    // Popping comes last because leaving the composition cancels this scope, which
                    // would cut short the two calls above. It runs only after both of them return,
                    // on the main thread, as NavController needs.
                    withContext(Dispatchers.Main) { navController.popBackStack() }
                }
            }
            val onBack: () -> Unit = { navController.popBackStack() }
            val onClose: () -> Unit = { navController.popBackStack() }
            BackupEnrolmentScreen(
                displayName,
                items,
                scheduleDescription,
                onAccept,
                onBack,
                onClose,
            )
        }
    }
