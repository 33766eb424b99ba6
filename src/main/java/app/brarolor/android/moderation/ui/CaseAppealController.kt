package app.brarolor.android.moderation.ui

/** Drives the appeal of one moderation case; its members come with the moderation part. */
class CaseAppealController
