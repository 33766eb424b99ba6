/*
 * Renders the chat members screen for a navigation entry. It reads the group id from the entry's
 * arguments and gets chat and identity view models through factories backed by the app
 * dependencies. Back pops the stack, and inviting members navigates to the share-invite route for
 * the same group.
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

import app.brarolor.android.chats.ChatMembersScreen
import app.brarolor.android.chats.ChatsViewModel
import app.brarolor.android.identity.IdentitiesViewModel

class RootScreenChatMembersDestination(
    private val navController: NavHostController,
    private val dependencies: AppDependencies,
) {
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Without a groupId argument nothing is composed.
        val groupId = entry.arguments?.getString("groupId") ?: return
        // viewModel() reuses an instance already stored for the current view-model store owner, so
        // the initializer runs only when none exists yet.
        val chatsVm: ChatsViewModel = viewModel(
            factory = viewModelFactory {
                initializer { dependencies.makeChatsViewModel() }
            },
        )
        val identitiesVm: IdentitiesViewModel = viewModel(
            factory = viewModelFactory {
                initializer { dependencies.makeIdentitiesViewModel() }
            },
        )
        // Callbacks are remembered per navController (and groupId), so recomposition passes the
        // same lambda instances.
        ChatMembersScreen(
            groupId = groupId,
            viewModel = chatsVm,
            identitiesViewModel = identitiesVm,
            onBack = remember(navController) { { navController.popBackStack() } },
            onInviteMembers = remember(navController, groupId) {
                { navController.navigate("share_invite/$groupId") }
            },
        )
    }
}
