/*
 * Builds the chat thread destination from a back stack entry. It reads the group id and an
 * optional message id to scroll to from the entry's arguments. A factory asks AppDependencies for
 * a ChatThreadViewModel bound to that group. The view model and two navigation callbacks then go
 * to ChatThreadScreen: back pops the stack, and members opens the group's member route.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.chats.ChatThreadScreen
import app.brarolor.android.chats.ChatThreadViewModel
import java.util.UUID

/**
 * Single chat thread. The `groupId` argument is required; the optional
 * `scrollTo` argument is parsed with `UUID.fromString`, and a missing
 * or malformed value yields `null`.
 */
internal class ChatThreadRoute(
    private val dependencies: AppDependencies,
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Without a groupId the composable returns before creating any view model and draws
        // nothing.
        val routeGroupId = entry.arguments?.getString("groupId") ?: return
        val scrollToRaw = entry.arguments?.getString("scrollTo")
        val initialScrollTo = scrollToRaw
            ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        val chatThreadViewModel: ChatThreadViewModel = viewModel(
            factory = viewModelFactory {
                // The initializer runs only when this entry has no view model yet, so the group id
                // captured at first composition is the one the view model keeps.
                initializer { dependencies.makeChatThreadViewModel(routeGroupId) }
            },
        )
        // The trailing Unit gives the lambda the type () -> Unit and discards the Boolean that
        // popBackStack returns.
        val onBack = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        // The lambda is also keyed on routeGroupId, so the path stays in step with the group; for
        // group "abc" it navigates to "chat_members/abc".
        val onMembers = remember(navController, routeGroupId) {
            { navController.navigate("chat_members/$routeGroupId"); Unit }
        }
        ChatThreadScreen(
            viewModel = chatThreadViewModel,
            onBack = onBack,
            onMembers = onMembers,
            initialScrollTo = initialScrollTo,
            naming = dependencies.naming,
        )
    }
}
