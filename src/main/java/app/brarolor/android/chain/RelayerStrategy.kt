package app.brarolor.android.chain

/** How a request picks its relayer: always the primary one, or any at random. */
enum class RelayerStrategy {
    PRIMARY,
    RANDOM,
}
