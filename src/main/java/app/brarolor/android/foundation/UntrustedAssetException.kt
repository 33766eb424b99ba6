package app.brarolor.android.foundation

/** A downloaded asset whose signature is missing or not by a trusted key. */
class UntrustedAssetException(val assetName: String) : Exception("$assetName is not signed by a trusted key")
