/*
 * Returns the repository's server address, adding ":" and the port only when the port is
 * non-empty, e.g. server with port 8080 gives server:8080.
 */
package gr.dorbeno.sfa.activities.webboards.viewmodels

import kotlinx.coroutines.CoroutineScope

internal class WebBoardViewModelLoadContentServerIpClosure2x1(
    val owner: WebBoardViewModelLoadContentClosure2,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String =
        StringBuilder()
            .append(owner.viewModel.webBoardRepo.serverIp)
            .append(if (owner.viewModel.webBoardRepo.port.isEmpty()) "" else ":" + owner.viewModel.webBoardRepo.port)
            .toString()
}
