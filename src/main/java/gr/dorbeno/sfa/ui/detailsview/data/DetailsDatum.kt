/*
 * Wraps a field value with its item definition, taking caption and required flag from it,
 * defaulting to empty and false.
 */
package gr.dorbeno.sfa.ui.detailsview.data

import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition

/**
 * Custom details activity items related functionality
 */
data class DetailsDatum(@JvmField val value: String?, @JvmField val definition: ItemDefinition?) {
    @JvmField val caption: String = definition?.caption ?: ""
    @JvmField val required: Boolean = definition?.isRequired ?: false
}
