package app.brarolor.android

import app.brarolor.android.chain.AppNetwork

/** The Settings "use mainnet" switch: mainnet when [on], testnet otherwise. */
internal suspend fun setMainnet(dependencies: AppDependencies, on: Boolean) {
    dependencies.networkPreferenceProvider.set(if (on) AppNetwork.Mainnet else AppNetwork.Testnet)
}
