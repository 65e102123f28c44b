package gr.dorbeno.sfa.activities.webboards.viewmodels

import kotlinx.coroutines.CoroutineScope

internal class WebBoardViewModelLoadContentServerIpClosure2x1(
    val owner: WebBoardViewModelLoadContentClosure2,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String =
        StringBuilder()
            .append(owner.viewModel.webBoardRepo.getServerIp())
            .append(if (owner.viewModel.webBoardRepo.getPort().isEmpty()) "" else ":" + owner.viewModel.webBoardRepo.getPort())
            .toString()
}
