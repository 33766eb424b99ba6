package app.brarolor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.brarolor.android.chats.ChatsScreen
import app.brarolor.android.group.IntroCapability

/**
 * The app's navigation graph. The home is "chats"; each other destination is registered here as
 * its part comes in. [onboardingCapability] holds an invite link captured by MainActivity until
 * the join flow takes it.
 */
@Composable
fun RootScreen(
    dependencies: AppDependencies,
    onboardingCapability: MutableState<IntroCapability?>,
) {
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = "chats") {
        composable("chats") {
            ChatsScreen(
                onCreateGroup = null,
                onScanToJoin = null,
                onOpenSearch = null,
                onOpenSettings = null,
            )
        }
    }
}
