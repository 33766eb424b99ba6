package app.brarolor.android.foundation

/** One offer of a service manifest; a free one needs no receipt. */
data class ServiceOffer(val offerId: String, val isFree: Boolean)
