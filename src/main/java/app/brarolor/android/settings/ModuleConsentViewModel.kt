package app.brarolor.android.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.brarolor.android.DiscoverySeatCatalog
import app.brarolor.android.ReviewedSeatEntry
import app.brarolor.android.foundation.PinnedConsentRecord
import app.brarolor.android.foundation.PinnedConsentStore
import app.brarolor.android.foundation.ServiceManifestFormat
import app.brarolor.android.foundation.SignedServiceManifest
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The consent gate of one catalog service ([seatType], [componentShortId]): its reviewed manifest
 * is loaded, and consenting pins the consent and hands the manifest to [apply], which puts the
 * service in its seat's list.
 */
class ModuleConsentViewModel(
    private val seatType: String,
    private val componentShortId: String,
    private val catalog: DiscoverySeatCatalog,
    private val consentStore: PinnedConsentStore,
    private val apply: suspend (SignedServiceManifest) -> Unit,
) : ViewModel() {
    /** The reviewed entry; null while loading or when it didn't pass review ([loaded] tells which). */
    val entry = MutableStateFlow<ReviewedSeatEntry?>(null)
    val loaded = MutableStateFlow(false)
    val consented = MutableStateFlow(false)

    init {
        viewModelScope.launch {
            entry.value = catalog.reviewedEntries(seatType).firstOrNull { it.attributed.entry.componentShortId == componentShortId }
            loaded.value = true
        }
    }

    fun accept() {
        val reviewed = entry.value ?: return
        viewModelScope.launch {
            consentStore.pin(
                PinnedConsentRecord(
                    componentId = reviewed.manifest.componentId,
                    seatType = seatType,
                    manifestDigest = ServiceManifestFormat.digest(reviewed.manifest.rawBytes),
                    manifestJson = reviewed.manifest.rawBytes.toString(Charsets.UTF_8),
                    acceptedAt = Instant.now().toString(),
                ),
            )
            apply(reviewed.manifest)
            consented.value = true
        }
    }
}
