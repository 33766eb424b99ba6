package app.brarolor.android.moderation.ui

/** Drives the moderation consent screen; its members come with the moderation part. */
class ModerationConsentController
