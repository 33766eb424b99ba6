package app.brarolor.android.moderation.ui

import app.brarolor.android.moderation.AuthorityListing
import app.brarolor.android.moderation.AuthorityManifestFetcher
import app.brarolor.android.moderation.KnownAuthoritiesFetcher
import app.brarolor.android.moderation.MandateRecord
import app.brarolor.android.moderation.ModerationRepository
import app.brarolor.android.moderation.SignedManifest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the moderation consent screen: the known authorities, one's signed manifest to review,
 * then the consent the [repository] signs and registers.
 */
class ModerationConsentController(
    private val authorities: KnownAuthoritiesFetcher,
    private val manifests: AuthorityManifestFetcher,
    private val repository: ModerationRepository,
) {
    /** Where the consent stands. */
    sealed interface State {
        data object Loading : State

        /** The authorities or a manifest could not be had, for [message]. */
        data class Unavailable(val message: String) : State

        data class Pick(val listings: List<AuthorityListing>) : State

        /** [listing]'s [manifest] to agree to; [consenting] while the mandate is being made. */
        data class Review(val listing: AuthorityListing, val manifest: SignedManifest, val consenting: Boolean = false) : State

        /** Consented: [record] is the mandate, registered or, when the authority could not be reached, pending. */
        data class Done(val record: MandateRecord) : State
    }

    private val mutableState = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = mutableState.asStateFlow()

    /** Lists the known authorities. */
    suspend fun load() = attempt { State.Pick(authorities.fetchLatest()) }

    /** Fetches [listing]'s signed manifest for review. */
    suspend fun pick(listing: AuthorityListing) = attempt { State.Review(listing, manifests.fetch(listing)) }

    /** Consents to the authority under review. */
    suspend fun agree() {
        val review = state.value as? State.Review ?: return
        mutableState.value = review.copy(consenting = true)
        attempt {
            // A registration that fails after the mandate is kept leaves it pending, to retry from Settings.
            val record = runCatching { repository.consent(review.listing) }
                .getOrElse { if (it is CancellationException) throw it else repository.pendingRegistration() ?: throw it }
            State.Done(record)
        }
    }

    private suspend fun attempt(next: suspend () -> State) {
        mutableState.value = try {
            next()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            State.Unavailable(e.message ?: e.javaClass.simpleName)
        }
    }
}
