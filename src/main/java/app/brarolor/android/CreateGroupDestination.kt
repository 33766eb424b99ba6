/*
 * Shows the group creation wizard at its destination. Its view model is built from the
 * dependencies with a localized default group name, and the wizard's close and finish outcomes are
 * sent to the nav controller.
 */
package app.brarolor.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import app.brarolor.android.group.creategroup.CreateGroupScreen
import app.brarolor.android.group.creategroup.CreateGroupViewModel
import app.brarolor.android.strings.R

/** Destination content for "create_group": the wizard; its end opens the new group's thread. */
@Composable
internal fun CreateGroupDestination(dependencies: AppDependencies, navController: NavHostController) {
    val defaultName = stringResource(R.string.create_group_creating_default_name)
    // The factory, and so defaultName, is used only when the owner's store has no
    // CreateGroupViewModel yet. A stored model keeps the name it was first built with.
    val viewModel: CreateGroupViewModel = viewModel(factory = viewModelFactory { initializer { dependencies.makeCreateGroupViewModel(defaultName) } })
    // Finishing navigates to "chat_thread/<groupId>" and pops "create_group" inclusively, so going
    // back from the thread skips the wizard.
    CreateGroupScreen(
        viewModel,
        onClose = { navController.popBackStack() },
        onOpenGroup = { groupId -> navController.navigate("chat_thread/$groupId") { popUpTo("create_group") { inclusive = true } } },
    )
}
