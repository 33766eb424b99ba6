package app.brarolor.android.settings

import androidx.lifecycle.ViewModel

/** The discovery settings screen's state; its members come with the discovery part. */
class DiscoverySettingsViewModel : ViewModel()
