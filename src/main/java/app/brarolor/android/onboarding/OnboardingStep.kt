package app.brarolor.android.onboarding

/** The welcome tour's steps, in order. */
enum class OnboardingStep { Welcome, Identity, Recovery, Directory, Notary, Services, Moderation, Done }
