/*
 * Shows a confirmation screen for joining a chat, driven by the confirmation state held in
 * pendingChatsViewModel. While that state is null, the route only calls popJoinConfirmIfCurrent
 * and draws nothing. Once a confirmation is present, it draws JoinConfirmScreen and registers
 * ReleaseConfirmationOnDispose for when the screen leaves. A join launches confirmJoinAndRoute
 * with the chosen label and the shared joinLinkError state.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.brarolor.android.inbox.JoinConfirmScreen
import app.brarolor.android.inbox.PendingChatsViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JoinConfirmRoute(
    private val dependencies: AppDependencies,
    private val navController: NavHostController,
    private val joinLinkError: MutableState<PendingChatsViewModel.JoinOutcome.FailureReason?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val confirmation by dependencies.pendingChatsViewModel.confirmation.collectAsStateWithLifecycle()
        val coroutineScope = rememberCoroutineScope()
        // Copying the delegated value into a plain local lets the null check below smart-cast it,
        // which a delegated property does not allow.
        val pending = confirmation
        // Nothing held to confirm: leave the screen.
        if (pending == null) {
            // Keyed on Unit, the pop runs once while this branch stays composed, not on every
            // recomposition, and outside the composition pass itself.
            LaunchedEffect(Unit) {
                popJoinConfirmIfCurrent(navController)
            }
            return
        }
        // Runs ReleaseConfirmationOnDispose when the screen leaves composition, whether after a join, a
        // cancel or the confirmation clearing.
        DisposableEffect(Unit) {
            ReleaseConfirmationOnDispose(dependencies)
        }
        JoinConfirmScreen(
            confirmation = pending,
            onJoin = { label -> joinWith(coroutineScope, pending, label) },
            onCancel = { navController.popBackStack() },
        )
    }

    /**
     * The scope comes from rememberCoroutineScope, so a join still running is cancelled if this
     * route leaves composition; pending is the value captured when the screen was drawn.
     */
    private fun joinWith(coroutineScope: CoroutineScope, pending: PendingChatsViewModel.JoinConfirmation, label: String) {
        coroutineScope.launch {
            confirmJoinAndRoute(dependencies, pending, label, navController, joinLinkError)
        }
    }
}
