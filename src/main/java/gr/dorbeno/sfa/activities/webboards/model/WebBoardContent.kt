/*
 * Board content to show: a URL with its cookie domain and token, or error HTML.
 */
package gr.dorbeno.sfa.activities.webboards.model

sealed class WebBoardContent {
    data class Url(val url: String, val domain: String, val token: String) : WebBoardContent()
    data class Error(val errorHtml: String) : WebBoardContent()
}
