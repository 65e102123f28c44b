/*
 * Holds configurable settings for a check box item, plus an optional name of one binding parent.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions

class CheckBoxItemDefinition : ItemDefinition() {

    var multiline: Boolean = false
    var inputType: String? = null
    var editType: String? = null
    var maxLines: Int = 0
    var maxLength: Int = 0
    var calculationQuery: String? = null

    var bindingParentItem: String? = null

    override fun getBindingParents(): Array<String> {
        // Null means no parent, giving an empty array rather than null.
        return if (bindingParentItem != null) {
            arrayOf(bindingParentItem!!)
        } else {
            arrayOf<String>()
        }
    }
}
