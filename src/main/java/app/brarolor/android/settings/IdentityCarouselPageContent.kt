/*
 * Renders one pager page for the identity carousel, choosing by index between an identity page and
 * the add page. It wires each page's callbacks to mutable state holders supplied by the caller.
 * Remove, rename and restore only set those holders, so the caller decides what follows. The add
 * page's draft text lives in addName, so it outlives recomposition.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import app.brarolor.android.identity.IdentitiesViewModel
import app.brarolor.android.identity.IdentitySummary

/**
 * One carousel page slot: identity pages, then the create page at index N.
 * Each page is wrapped in a `fillMaxWidth.wrapContentHeight` Box so it
 * measures to its content, and the tallest page height seen so far is
 * recorded in [maxPageHeightPx].
 */
internal class IdentityCarouselPageContent(
    private val maxPageHeightPx: MutableState<Int>,
    private val viewModel: IdentitiesViewModel,
    private val onBackup: () -> Unit,
    private val items: State<List<IdentitiesViewModel.Row>>,
    private val pendingRemoval: MutableState<IdentitySummary?>,
    private val pendingRename: MutableState<IdentitySummary?>,
    private val addName: MutableState<String>,
    private val showRestore: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        pagerScope: PagerScope,
        page: Int,
    ) {
        // The height record only grows: pages of 300 and 420 px leave 420 even while the 300 px
        // page is shown. unbounded = true lets content measure taller than the incoming max height
        // constraint.
        val modifier =
            Modifier
                .fillMaxWidth()
                .wrapContentHeight(Alignment.Top, unbounded = true)
                .onSizeChanged { if (it.height > maxPageHeightPx.value) maxPageHeightPx.value = it.height }
        Box(modifier, contentAlignment = Alignment.TopStart) {
            // With 3 rows, pages 0 to 2 show identities and page 3, or any higher index, falls
            // through to the add page.
            if (page < items.value.size) {
                val row = items.value[page]
                // onBackup selects this row's identity before calling the caller's handler, so the
                // backup applies to the identity on this page rather than the previously active
                // one.
                IdentityPage(
                    summary = row.summary,
                    isActive = row.isActive,
                    onBackup = {
                        viewModel.select(row.summary.id)
                        onBackup()
                    },
                    onRemove = { pendingRemoval.value = row.summary },
                    onRename = { pendingRename.value = row.summary },
                )
            } else {
                // onGenerate reads addName at click time, not the nameDraft value captured when
                // this page was composed.
                AddIdentityPage(
                    nameDraft = addName.value,
                    onNameChange = { addName.value = it },
                    onGenerate = { viewModel.add(addName.value) },
                    onRestore = { showRestore.value = true },
                )
            }
        }
    }
}
