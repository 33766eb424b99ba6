package app.brarolor.android.foundation

/**
 * Default [EntitlementProviding] — every offer that resolves through
 * [offerLookup] and is free gets an entitlement without a receipt.
 * No remote check, no local receipts.
 */
class FreeTierEntitlementProvider(
    /**
     * Resolves an offerId to its [ServiceOffer], or `null` if it is unknown.
     */
    private val offerLookup: suspend (offerId: String, componentId: String) -> ServiceOffer?,
) : EntitlementProviding {

    /** Looks offers up in the consented manifest of the component's active consent record. */
    constructor(consentStore: PinnedConsentStore) : this(
        offerLookup = { offerId, componentId ->
            val record = consentStore.activeRecord(componentId)
            record?.consentedManifest()?.offers?.firstOrNull { it.offerId == offerId }
        },
    )

    override suspend fun entitlement(offerId: String, componentId: String): ServiceEntitlement? {
        // Null when the offer is unknown, including when the component has no active consent
        // record; with duplicate offerIds the first match wins.
        val offer = offerLookup(offerId, componentId) ?: return null
        if (!offer.isFree) return null
        // Free offers carry no receipt and no expiry.
        return ServiceEntitlement(offerId = offerId, componentId = componentId)
    }
}
