package app.brarolor.android.settings

import androidx.compose.runtime.State
import app.brarolor.android.identity.IdentitiesViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Switch the active identity to the one shown on the emitted pager page.
 * Pages past the identity list (the create page) select nothing.
 */
internal class IdentityCarouselPageCollector(
    private val items: State<List<IdentitiesViewModel.Row>>,
    private val viewModel: IdentitiesViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(page: Int) {
        // getOrNull returns null for the create page (index == size) or after the list shrank, so
        // nothing is selected there.
        items.value.getOrNull(page)?.let { viewModel.select(it.summary.id) }
    }
}
