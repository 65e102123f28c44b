package gr.dorbeno.sfa.activities.webboards.viewmodels

import kotlinx.coroutines.CoroutineScope

internal class WebBoardViewModelLoadContentTokenClosure2x1(
    val owner: WebBoardViewModelLoadContentClosure2,
) : suspend (CoroutineScope) -> String {
    /**
     * A missing token fails in the repository; the repository call runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope): String = owner.viewModel.webBoardRepo.galaxyToken
}
