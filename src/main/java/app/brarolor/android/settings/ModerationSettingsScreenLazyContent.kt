/*
 * Renders the moderation settings screen as a lazy column whose rows depend on the identity
 * consent state. The class holds callbacks, a coroutine scope, the open case list and two mutable
 * retry states. Invoking it inside a composition remembers a list-content lambda and hands it to
 * LazyColumn. That lambda calls a private extension that reads consent.value and adds header,
 * mandate, registration, open case, previous mandate and footer rows in a fixed order.
 */
package app.brarolor.android.settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import app.brarolor.android.moderation.CaseNotice
import app.brarolor.android.moderation.ModerationRepository

import kotlinx.coroutines.CoroutineScope

internal class ModerationSettingsScreenLazyContent(
    private val consent: State<ModerationRepository.IdentityConsentState?>,
    private val onViewTerms: () -> Unit,
    private val onSwitchAuthority: () -> Unit,
    private val scope: CoroutineScope,
    private val onRetryRegistration: suspend () -> String?,
    private val openCases: List<CaseNotice>,
    private val onAppealCase: (String) -> Unit,
    private val retrying: MutableState<Boolean>,
    private val retryError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        padding: PaddingValues,
    ) {
        val modifier =
            Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag("moderation.settings")

        // Rebuild the list content only when one of its inputs changes.
        val content =
            remember<LazyListScope.() -> Unit>(
                consent,
                onViewTerms,
                onSwitchAuthority,
                scope,
                onRetryRegistration,
                openCases,
                onAppealCase,
            ) {
                // The Function1 object passes the receiver scope on to lazyListScopeContent, along
                // with the retry states. Those two states are not remember keys, so the lambda
                // keeps the same holder objects and reads their current values when the list
                // content runs.
                object : Function1<LazyListScope, Unit> {
                    override fun invoke(lazyListScope: LazyListScope) {
                        lazyListScope.lazyListScopeContent(
                            openCases,
                            consent,
                            onViewTerms,
                            onSwitchAuthority,
                            scope,
                            onRetryRegistration,
                            retrying,
                            retryError,
                            onAppealCase,
                        )
                    }
                }
            }
        LazyColumn(modifier = modifier, content = content)
    }

    private fun LazyListScope.lazyListScopeContent(
        openCases: List<CaseNotice>,
        consent: State<ModerationRepository.IdentityConsentState?>,
        onViewTerms: () -> Unit,
        onSwitchAuthority: () -> Unit,
        scope: CoroutineScope,
        onRetryRegistration: suspend () -> String?,
        retrying: MutableState<Boolean>,
        retryError: MutableState<String?>,
        onAppealCase: (String) -> Unit,
    ) {
        // While consent is still null, this returns before adding any item, so the column stays
        // empty, with no header or footer either.
        val state = consent.value ?: return
        item {
            AuthorityHeaderItem()
        }
        // Whether a mandate is active decides three sections: the mandate row with its divider,
        // the registration rows, and the open cases. Without it, NoMandateItem is the only one of
        // these shown.
        val active = state.active
        if (active != null) {
            item {
                ActiveMandateItem(
                    active,
                    onViewTerms,
                    onSwitchAuthority,
                )
            }
            item {
                MandateDividerItem()
            }
        } else {
            item {
                NoMandateItem(
                    onSwitchAuthority,
                )
            }
        }
        if (active != null) {
            item {
                RegistrationHeaderItem()
            }
            item {
                RegistrationStatusItem(
                    state,
                    scope,
                    onRetryRegistration,
                    retrying,
                    retryError,
                )
            }
            // The error is read outside any item, so its value decides whether the error row
            // exists at all: null adds no row, and any message adds exactly one.
            val retryErrorValue = retryError.value
            if (retryErrorValue != null) {
                item {
                    RetryErrorItem(
                        retryErrorValue,
                    )
                }
            }
        }
        // Open cases appear only when there is an active mandate and at least one case. An empty
        // list skips the header, the list and the footnote together.
        if (active != null && !openCases.isEmpty()) {
            item {
                OpenCasesHeaderItem()
            }
            item {
                OpenCasesItem(
                    openCases,
                    onAppealCase,
                )
            }
            item {
                OpenCasesFootnoteItem()
            }
        }
        // Previous mandates do not depend on active, so a user with no current mandate can still
        // see their earlier ones.
        val previous = state.previous
        if (!previous.isEmpty()) {
            item {
                PreviousMandatesHeaderItem()
            }
            item {
                PreviousMandatesItem(
                    previous,
                )
            }
            item {
                PreviousMandatesFootnoteItem()
            }
        }
        // The footer is added last whenever the consent state is loaded.
        item {
            ModerationFooterItem()
        }
    }
}
