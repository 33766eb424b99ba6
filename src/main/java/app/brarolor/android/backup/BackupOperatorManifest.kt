package app.brarolor.android.backup

import kotlinx.serialization.json.JsonArray

/**
 * Lets callers treat a missing array as empty without a null check.
 */
internal fun JsonArray?.orEmpty(): JsonArray = this ?: JsonArray(emptyList())
