package app.brarolor.android.chain

/** The Stellar network the app works on. */
enum class AppNetwork {
    Testnet,
    Mainnet,
}
