package app.brarolor.android

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.util.Consumer
import androidx.fragment.app.FragmentActivity
import app.brarolor.android.design.LocalOnymTokens
import app.brarolor.android.design.OnymTokens
import app.brarolor.android.group.DeeplinkCapture
import app.brarolor.android.group.IntroCapability

/**
 * Single-activity host for Onym. `FLAG_SECURE` is applied unless the UI-test
 * debug hook is active, so test tooling can read the view hierarchy.
 *
 * The theme follows the system dark/light setting, with the matching
 * [OnymTokens] palette provided to the content.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        // The flag is set before setContent attaches any view, so no frame is drawn without it.
        if (!UITestRegistry.debugActive) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE,
            )
        }
        super.onCreate(savedInstanceState)
        val dependencies = (application as OnymApplication).dependencies

        setContent {
            // Pending intro-deeplink capability, captured from the launching intent
            // and from later intents while running, then threaded into the content.
            val pendingIntro = remember { mutableStateOf<IntroCapability?>(null) }
            // Runs once when the composition starts. A launching intent without a capability
            // leaves the state as it is rather than clearing it.
            LaunchedEffect(Unit) {
                DeeplinkCapture.introCapabilityFromIntent(this@MainActivity.intent)?.let { pendingIntro.value = it }
            }
            DisposableEffect(Unit) {
                // A later intent replaces the pending capability only when it carries one.
                val listener = Consumer<Intent> { intent ->
                    DeeplinkCapture.introCapabilityFromIntent(intent)?.let { pendingIntro.value = it }
                }
                addOnNewIntentListener(listener)
                // Removing the listener on dispose keeps it from writing into state that is no
                // longer composed.
                onDispose { removeOnNewIntentListener(listener) }
            }

            val systemDark = isSystemInDarkTheme()
            // Scheme and tokens come from the same flag, so Material colors and Onym tokens always
            // match.
            val scheme = if (systemDark) darkColorScheme() else lightColorScheme()
            val tokens = if (systemDark) OnymTokens.dark else OnymTokens.light
            MaterialTheme(colorScheme = scheme) {
                CompositionLocalProvider(LocalOnymTokens provides tokens) {
                    // The state holder itself is passed, so captures made after launch reach the
                    // content without recreating it.
                    OnymAppContent(dependencies, onboardingCapability = pendingIntro)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Notify the moderation gate on every foreground, if moderation is present.
        (application as OnymApplication).dependencies.moderation?.gate?.appForegrounded()
        // Push on-open revocation recheck; the callback is null when push is absent.
        (application as OnymApplication).dependencies.push?.checkRevocation?.invoke()
        // Coming back to the app is when a device backup may run on its own, under its schedule.
        (application as OnymApplication).dependencies.backupVendors.value.forEach { it.checkOpportunistic() }
    }
}
