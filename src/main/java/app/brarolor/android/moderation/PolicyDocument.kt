package app.brarolor.android.moderation

/** A policy document as fetched: where it came from and its text. */
class PolicyDocument(val url: String, val text: String)
