/*
 * Turns a web board command into a full address and posts it for display. It rejects a null url or
 * params, then reads the server IP on the IO dispatcher and resolves the url against the view
 * model's data row. Next it appends the resolved params as an encoded query and refreshes the
 * token. Finally it posts the address, the IP and the token to _content.
 */
package gr.dorbeno.sfa.activities.webboards.viewmodels

import java.net.URLEncoder
import gr.dorbeno.sfa.activities.webboards.model.WebBoardContent
import gr.dorbeno.sfa.utils.log.LogCat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the web board address from the url and params and posts it with the server IP and token */
internal class WebBoardViewModelLoadContentClosure2(
    val viewModel: WebBoardViewModel,
    val url: String?,
    val params: Map<String, String>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (url == null || params == null) {
            throw Throwable(viewModel.getString("Μη έγκυρη εντολή ταμπλό, δεν έχει οριστεί το url"))
        }

        val ip = withContext(Dispatchers.IO, WebBoardViewModelLoadContentServerIpClosure2x1(this))

        val address = viewModel.repo.resolveEverything(url, viewModel.dataRow)
            .getOrThrow(viewModel.getString("Υπήρξε πρόβλημα κατά την ανάκτηση της διεύθυνσης"))

        val uri = StringBuilder(ip.trimEnd('/')).apply {
            append("/")
            append(address)
            var hasParam = false

            // Params whose resolved value is null or blank are skipped; the first kept one gets
            // "?", later ones "&", so {a="x", b="", c="y"} yields "?a=x&c=y".
            params.forEach {
                val paramValue = viewModel.repo.resolve(it.value, viewModel.dataRow).value
                if (!paramValue.isNullOrBlank()) {
                    if (!hasParam) {
                        append("?")
                        hasParam = true
                    } else {
                        append("&")
                    }
                    append(URLEncoder.encode(it.key, "UTF-8"))
                    append("=")
                    // Both the key and the value are URL-encoded as UTF-8.
                    append(URLEncoder.encode(paramValue, "UTF-8"))
                }
            }
        }

        LogCat.log(WebBoardViewModelLoadContentClosure2x1(this, uri))

        // Refresh the token before grabbing it in the next line
        viewModel.repo.refreshToken(true)?.let { throw Throwable(it) }

        val token = withContext(Dispatchers.IO, WebBoardViewModelLoadContentTokenClosure2x1(this))
        viewModel._content.postValue(WebBoardContent.Url(uri.toString(), ip, token))
    }
}
