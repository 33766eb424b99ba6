package app.brarolor.android.chain

import app.brarolor.android.strings.R

/**
 * Network a contract is deployed on; [wireValue] is its string form in the manifest.
 */
enum class ContractNetwork(
    val wireValue: String,
    @androidx.annotation.StringRes val displayNameResId: Int,
) {
    Testnet("testnet", R.string.network_testnet),
    Public("public", R.string.network_public),
    ;

    companion object {
        /**
         * Unknown wire strings yield null, so entries for networks this build does not know can be
         * dropped.
         */
        fun fromWire(value: String): ContractNetwork? = entries.firstOrNull { it.wireValue == value }
    }
}
