package app.brarolor.android.moderation

/**
 * The moderation engine: mandates, reports and case purges. Its members come with the moderation
 * part; until then the app runs without moderation (`AppDependencies.moderation` is null).
 */
class ModerationRepository
