package app.brarolor.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.brarolor.android.group.IntroCapability
import app.brarolor.android.moderation.ui.ModerationBannedScreen
import app.brarolor.android.moderation.ui.ModerationGateRequiredScreen
import app.brarolor.android.moderation.ui.RootGate

/**
 * The whole UI under MainActivity's theme, on the theme's background: the welcome tour while
 * onboarding is pending, the root graph after; the moderation gate's screen while it stops the app.
 */
@Composable
fun OnymAppContent(
    dependencies: AppDependencies,
    onboardingCapability: MutableState<IntroCapability?>,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        val onboarding = dependencies.onboarding
        val shouldOnboard = onboarding?.shouldOnboard?.collectAsStateWithLifecycle()?.value == true
        val generation = onboarding?.generation?.collectAsStateWithLifecycle()?.value ?: 0
        // The moderation gate, once moderation is in, shows a banned release or a required check instead.
        val gate = dependencies.moderation?.gate
        val gateState = gate?.snapshots?.collectAsStateWithLifecycle()?.value
        if (gateState is RootGate.Banned) {
            ModerationBannedScreen(gateState.state)
        } else if (gate != null && gateState is RootGate.CheckRequired) {
            ModerationGateRequiredScreen(gateState.reason, gate::retry)
        } else if (onboarding != null && shouldOnboard) {
            OnboardingHost(dependencies, onboarding, generation)
        } else {
            RootScreen(dependencies, onboardingCapability)
        }
    }
}
