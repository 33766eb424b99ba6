package app.brarolor.android.settings

import androidx.lifecycle.ViewModel

/** The consent gate of one catalog service; its members come with the discovery part. */
class ModuleConsentViewModel : ViewModel()
