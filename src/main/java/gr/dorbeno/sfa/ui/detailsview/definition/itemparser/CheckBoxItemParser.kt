/*
 * Turns a check-box element into a CheckBoxItemDefinition. Shared attributes come from
 * parseCommon, then the input and length attributes are read. The child elements are walked last:
 * mirror children go to the shared handler, and a binding child sets the parent item and
 * calculation query.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemparser

import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.CheckBoxItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.utils.XmlPullUtils

open class CheckBoxItemParser : ItemParser() {
    override fun buildDefinition(): ItemDefinition {
        return CheckBoxItemDefinition()
    }

    override fun parse(xml: XmlPullUtils, mode: DetailViewMode) {
        parseCommon(xml, mode)
        with(definition as CheckBoxItemDefinition) {
            inputType = xml.getAttributeValue("input-type")
            multiline = xml.getBoolAttributeValue("multiline")
            maxLength = xml.getIntAttributeValue("max-length")
            maxLines = xml.getIntAttributeValue("max-lines")
        }
        // A binding child is read from its start tag and moved past with one next(). Any other
        // child except mirror is reported as not consumed and is skipped with its subtree.
        xml.walkUntilTagFinish {
            val isCommon = parseCommonSubItems(it, xml)
            var nextCalled = isCommon
            when (it) {
                "binding" -> {
                    with(definition as CheckBoxItemDefinition) {
                        bindingParentItem = xml.getAttributeValue("parent-item")
                        calculationQuery = xml.getAttributeValue("calculation-query")
                    }
                    xml.next()
                    nextCalled = true
                }
            }
            // elements that were not consumed get skipped
            !nextCalled
        }
    }
}
