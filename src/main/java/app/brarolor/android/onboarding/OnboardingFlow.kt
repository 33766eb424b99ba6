package app.brarolor.android.onboarding

/** The welcome tour's steps; its members come with the onboarding part. */
class OnboardingFlow
