package app.brarolor.android

import android.app.Activity
import kotlinx.coroutines.runBlocking

/**
 * Gets a started app past its first-start onboarding as the tour's last step does: once the
 * start's gate has decided, onboarding completes, and the home shows.
 */
fun finishOnboarding(activity: Activity) = runBlocking {
    val application = activity.application as OnymApplication
    application.onboardingGate.join()
    application.dependencies.onboarding!!.onCompleted()
}
