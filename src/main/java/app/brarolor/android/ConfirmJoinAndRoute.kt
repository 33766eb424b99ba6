/*
 * Confirms a pending join through the pending-chats view model, then routes on the main dispatcher
 * by the outcome. A waiting result either pops back or opens that pending chat. A failure stores
 * its reason and pops, and any other result just pops. In every case the held confirmation is
 * cleared afterwards.
 */
package app.brarolor.android

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import app.brarolor.android.inbox.PendingChatsViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmJoinAndRoute(
    dependencies: AppDependencies,
    pending: PendingChatsViewModel.JoinConfirmation,
    label: String,
    navController: NavHostController,
    joinLinkErrorState: MutableState<PendingChatsViewModel.JoinOutcome.FailureReason?>,
) {
    // confirmJoin runs in the caller's coroutine context; only the navigation and state writes
    // below are switched to Main.
    val outcome = dependencies.pendingChatsViewModel.confirmJoin(pending, label)
    withContext(Dispatchers.Main) {
        when (outcome) {
            is PendingChatsViewModel.JoinDestination.Waiting -> {
                // An offer just returns to the previous screen; otherwise open the pending chat
                // and drop the confirm screen.
                if (pending.origin is PendingChatsViewModel.JoinConfirmation.Origin.Offer) {
                    navController.popBackStack()
                } else {
                    navController.navigate("pending_chat/${outcome.rowId}") {
                        // Removing join_confirm inclusively means Back from the pending chat skips
                        // the confirmation screen.
                        popUpTo("join_confirm") { inclusive = true }
                    }
                }
            }
            is PendingChatsViewModel.JoinDestination.Failed -> {
                // The failure reason is written to the shared state before leaving the screen.
                joinLinkErrorState.value = outcome.reason
                navController.popBackStack()
            }
            else -> navController.popBackStack()
        }
        // Release the held confirmation.
        dependencies.pendingChatsViewModel.holdConfirmation(null)
    }
}
