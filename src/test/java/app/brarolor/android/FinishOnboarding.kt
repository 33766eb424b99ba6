package app.brarolor.android

import android.content.Context
import kotlinx.coroutines.runBlocking

/**
 * Gets a started app past its first-start onboarding as the tour's last step does: once the
 * start's gate has decided, onboarding completes, and the home shows.
 */
fun finishOnboarding(context: Context) = runBlocking {
    val application = context.applicationContext as OnymApplication
    application.onboardingGate.join()
    application.dependencies.onboarding!!.onCompleted()
}
