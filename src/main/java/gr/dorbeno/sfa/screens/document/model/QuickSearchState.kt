/*
 * Holds how the quick-search control is shown: visibility, searched column, optional title, icon
 * as an int and action name.
 */
package gr.dorbeno.sfa.screens.document.model

data class QuickSearchState(val visible: Boolean,
                            val column: String,
                            val title: String?,
                            val icon: Int,
                            val actionName: String)
