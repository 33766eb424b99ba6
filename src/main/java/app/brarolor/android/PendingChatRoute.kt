/*
 * Shows one pending chat thread, chosen by the rowId navigation argument, through
 * PendingChatThreadScreen. Accepting a row calls prepareAccept and then holdConfirmation on the
 * shared pendingChatsViewModel, and only after that navigates to join_confirm. That is the
 * destination whose route reads the view model's confirmation and leaves at once when it is null.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.brarolor.android.inbox.PendingChatThreadScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class PendingChatRoute(
    private val dependencies: AppDependencies,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument becomes an empty string.
        val rowId = entry.arguments?.getString("rowId")
            .orEmpty()
        val coroutineScope = rememberCoroutineScope()
        PendingChatThreadScreen(
            viewModel = dependencies.pendingChatsViewModel,
            rowId = rowId,
            onBack = { navController.popBackStack() },
            onAccept = { acceptRowId -> acceptRow(coroutineScope, acceptRowId) },
            onNavigateToChat = { groupId ->
                // Only navigate while this pending chat is still the current destination.
                val currentRowId = navController.currentBackStackEntry
                    ?.arguments
                    ?.getString("rowId")
                if (currentRowId == rowId) {
                    navController.navigate("chat_thread/$groupId") {
                        // Removes this pending chat entry and everything above it, so Back from
                        // the chat does not return here.
                        popUpTo("pending_chat/{rowId}") { inclusive = true }
                    }
                }
            },
        )
    }

    private fun acceptRow(coroutineScope: CoroutineScope, acceptRowId: String) {
        coroutineScope.launch {
            // A null result ends the accept silently, with no navigation.
            val prepared = dependencies.pendingChatsViewModel.prepareAccept(acceptRowId) ?: return@launch
            // Holding and navigating run on the main dispatcher, where NavController calls must be
            // made.
            withContext(Dispatchers.Main) {
                dependencies.pendingChatsViewModel.holdConfirmation(prepared)
                // Repeated accept taps do not stack a second confirmation screen.
                navController.navigate("join_confirm") { launchSingleTop = true }
            }
        }
    }
}
