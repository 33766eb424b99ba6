/*
 * Binds the run_nostr_relay destination, which the relay settings screen opens through its
 * my-relay callback, to the self-hosting screen, whose back action pops the stack.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.brarolor.android.settings.RunNostrRelayScreen

/** `run_nostr_relay` → self-host a Nostr relay. */
@Composable
fun AnimatedContentScope.RunNostrRelayRoute(entry: NavBackStackEntry, navController: NavHostController) {
    RunNostrRelayScreen(
        onBack = { navController.popBackStack() },
    )
}
