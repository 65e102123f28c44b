/*
 * Accepts a column name unless it starts with "@", so "price" passes and "@price" fails.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview

internal object CustomViewHolderResolveBoolExpressionClosure : (String) -> Boolean {
    override fun invoke(columnName: String): Boolean {
        return !columnName.startsWith("@")
    }
}
