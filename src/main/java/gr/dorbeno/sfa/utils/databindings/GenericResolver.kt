/*
 * Adapts DataBindingResolver to the DataResolver interface, passing each binding along with the
 * optional column browser given at construction.
 */
package gr.dorbeno.sfa.utils.databindings

import gr.dorbeno.sfa.utils.databindings.columnbrowser.ColumnDataBrowser

class GenericResolver @JvmOverloads constructor(private val columnDataBrowser: ColumnDataBrowser? = null) : DataResolver {

    override fun resolveData(binding: String?): String? {
        return DataBindingResolver.resolve(binding, columnDataBrowser)
    }
}
