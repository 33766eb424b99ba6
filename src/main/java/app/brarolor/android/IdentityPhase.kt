package app.brarolor.android

/**
 * Whether the user has a local identity yet.
 */
enum class IdentityPhase { Checking, Ready, Failed }
