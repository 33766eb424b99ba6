/*
 * Builds the search destination. A SearchViewModel made by AppDependencies is passed to
 * SearchScreen, and tapping a message opens that group's chat thread.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.search.SearchScreen
import app.brarolor.android.search.SearchViewModel
import java.util.UUID

internal class SearchRoute(
    private val navController: NavHostController,
    private val dependencies: AppDependencies,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val factory = viewModelFactory {
            initializer { dependencies.makeSearchViewModel() }
        }
        val vm: SearchViewModel = viewModel(factory = factory)
        // The message id goes in a scrollTo query argument, so group "g1" with a message UUID
        // yields "chat_thread/g1?scrollTo=" followed by the UUID's hyphenated string.
        SearchScreen(
            viewModel = vm,
            onOpenMessage = { groupId: String, messageId: UUID ->
                navController.navigate("chat_thread/$groupId?scrollTo=$messageId")
            },
        )
    }
}
