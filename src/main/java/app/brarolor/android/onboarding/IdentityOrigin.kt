package app.brarolor.android.onboarding

/** Whether the tour's identity was made new or restored from a phrase. */
enum class IdentityOrigin { Created, Restored }
