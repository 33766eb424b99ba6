package app.brarolor.android.foundation

/**
 * Resolver for "does the user currently have an entitlement for this
 * ServiceOffer?" [FreeTierEntitlementProvider] grants one for offers
 * that are free.
 */
interface EntitlementProviding {
    /**
     * Resolve whether the user has a valid entitlement for [offerId],
     * scoped to the [componentId] it belongs to. Returns
     * [ServiceEntitlement] on success, `null` if no entitlement exists.
     */
    suspend fun entitlement(offerId: String, componentId: String): ServiceEntitlement?
}
