/*
 * Builds debug text: the URI, then each dataRow entry as key->value on its own line, ending with
 * two spaces; a null dataRow appends "null".
 */
package gr.dorbeno.sfa.activities.webboards.viewmodels

internal class WebBoardViewModelLoadContentClosure2x1(
    val owner: WebBoardViewModelLoadContentClosure2,
    val uri: StringBuilder,
) : () -> String {
    override fun invoke(): String = StringBuilder()
        .append(uri).append(" \n ")
        .append(owner.viewModel.dataRow?.toList()?.joinToString(separator = "\n") { it.first + "->" + it.second })
        .append("  ")
        .toString()
}
