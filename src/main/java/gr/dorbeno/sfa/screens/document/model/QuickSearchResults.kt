/*
 * Bundles quick-search rows, each a string-keyed map, with their layout definition and the
 * searched barcode text.
 */
package gr.dorbeno.sfa.screens.document.model

import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition

data class QuickSearchResults(val data: List<Map<String, Any>>,
                              val layout: CustomLayoutGroupDefinition,
                              val barcodeSearched: String)
