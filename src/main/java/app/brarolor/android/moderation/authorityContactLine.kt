package app.brarolor.android.moderation

/** The line naming who moderates this user: the authority's name and component id. */
fun MandateRecord.authorityContactLine(): String = "$authorityName (${mandate.authority})"
