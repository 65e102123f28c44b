/*
 * Models the open-documents screen as a closed set of states. Each subtype fills the shared
 * display fields through the base constructor, so a renderer can read them without checking the
 * subtype. Init and Error leave the list empty, sort ascending and keep the default total "0". New
 * and Edit carry items, sort column, direction and a preformatted total.
 */
package gr.dorbeno.sfa.screens.document.model

import gr.dorbeno.sfa.modules.translations.Localization

sealed class OpenDocumentsState(val customer: String? = null,
                                val showControls: Boolean = false,
                                val sortedBy: OpenDocumentsColumn? = null,
                                val sortedByDescending: Boolean = true,
                                val listItems: List<OpenDocument> = emptyList(),
                                val description: String = "",
                                val error: String? = null,
                                val decimals: Int = 0,
                                val sum: String = "0") {
    object Init : OpenDocumentsState(sortedByDescending = false)
    /**
     * The raw message goes through Localization.translate before it is stored as error.
     */
    data class Error(val name: String?, val message: String) : OpenDocumentsState(customer = name, sortedByDescending = false, error = Localization.translate(message))
    data class New(val name: String?,
                   val items: List<OpenDocument>,
                   val sort: OpenDocumentsColumn?,
                   val descending: Boolean,
                   val total: String) :
            OpenDocumentsState(customer = name, sortedBy = sort, listItems = items, sum = total, sortedByDescending = descending)
    /**
     * Only Edit turns on showControls and fills description from title; decimals stays 0 in every
     * state.
     */
    data class Edit(val name: String?,
                    val title: String,
                    val items: List<OpenDocument>,
                    val sort: OpenDocumentsColumn?,
                    val descending: Boolean,
                    val total: String) :
            OpenDocumentsState(customer = name, showControls = true, description = title, sortedBy = sort, listItems = items, sum = total, sortedByDescending = descending)
}
