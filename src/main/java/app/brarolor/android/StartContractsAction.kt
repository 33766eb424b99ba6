package app.brarolor.android

import app.brarolor.android.chain.ContractsRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Bootstraps chain contract state, then starts the contracts observer.
 * The start call runs only after bootstrap has finished.
 *
 * Returning `suspend CoroutineScope.() -> Unit` keeps call-site
 * ergonomics identical to a launched-coroutine body.
 */
internal fun startContractsAction(
    contractsRepository: ContractsRepository,
): suspend CoroutineScope.() -> Unit = {
    contractsRepository.bootstrap()
    contractsRepository.start()
}
