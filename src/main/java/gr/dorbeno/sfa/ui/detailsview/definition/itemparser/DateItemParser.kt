/*
 * Parses a date element into a DateItemDefinition: the shared attributes, the dateMode attribute,
 * then a walk over the children. In that walk a binding child links the date to a parent date and
 * sets minute and day offsets.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemparser

import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.DateItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.utils.XmlPullUtils

class DateItemParser: ItemParser()  {
    override fun buildDefinition() : ItemDefinition {
        return DateItemDefinition()
    }

    override fun parse(xml: XmlPullUtils, mode: DetailViewMode){
        parseCommon(xml, mode)
        (definition as DateItemDefinition).dateMode = xml.getAttributeValue("dateMode")

        xml.walkUntilTagFinish {
            val isCommon = this.parseCommonSubItems(it, xml)
            var nextCalled = isCommon
            when (it) {
                "binding" -> {
                    val bindingEnabled = xml.getAttributeValue("enabled") ?: "true"
                    (definition as DateItemDefinition).bindingParentItem = if ("|1|true|".contains("|$bindingEnabled|", true)) {
                        xml.getAttributeValue("parent-date")
                    } else {
                        null
                    }
                    (definition as DateItemDefinition).minuteDif = xml.getIntAttributeValue("minute-dif")
                    (definition as DateItemDefinition).dayDif = xml.getIntAttributeValue("day-dif")
                    xml.next()
                    nextCalled = true
                }

            }
            // elements that were not consumed get skipped
            !nextCalled
        }

    }
}
