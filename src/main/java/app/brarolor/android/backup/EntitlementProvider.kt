package app.brarolor.android.backup

/** No entitlement is attached; always returns null. */
internal suspend fun entitlementProvider(): Any? = null
