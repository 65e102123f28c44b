/*
 * Parses a button element in one pass over its start tag: parseCommon creates a
 * ButtonItemDefinition through buildDefinition and reads the shared attributes, then icon and
 * caption are read onto it.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemparser

import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ButtonItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.utils.XmlPullUtils

open class ButtonItemParser : ItemParser() {
    override fun buildDefinition(): ItemDefinition {
        return ButtonItemDefinition()
    }

    override fun parse(xml: XmlPullUtils, mode: DetailViewMode) {
        parseCommon(xml, mode)
        with(definition as ButtonItemDefinition) {
            icon = xml.getAttributeValue("icon")
            caption = xml.getAttributeValue("caption")
        }
    }
}
