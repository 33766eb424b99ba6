package app.brarolor.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.brarolor.android.group.IntroCapability

/** The whole UI under MainActivity's theme: the root graph on the theme's background. */
@Composable
fun OnymAppContent(
    dependencies: AppDependencies,
    onboardingCapability: MutableState<IntroCapability?>,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        RootScreen(dependencies, onboardingCapability)
    }
}
