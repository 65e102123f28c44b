/*
 * Builds a message item definition from a details view item element. parseCommon first reads the
 * shared item settings, and the visible flag is read while the cursor is still on the item's start
 * tag. A loop then walks the child elements until the item closes. parseCommonSubItems gets each
 * child first, a binding child fills the binding fields, and any other child is skipped unless
 * parseCommonSubItems reported it as handled.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemparser

import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.MessageItemDefinition
import gr.dorbeno.sfa.utils.XmlPullUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

/**
 * Parser for message item type.
 */
open class MessageItemParser
/**
 * Class constructor
 */
    : ItemParser() {

    override fun buildDefinition(): ItemDefinition {
        return MessageItemDefinition()
    }

    /**
     * Parses item definition
     * @param xml XML source pointing onto current details view item node
     */
    @Throws(IOException::class, XmlPullParserException::class)
    override fun parse(xml: XmlPullUtils, mode: DetailViewMode) {
        parseCommon(xml, mode)

        // The cast fails with ClassCastException unless definition holds a MessageItemDefinition,
        // the type buildDefinition returns.
        val msgDefinition = definition as MessageItemDefinition
        // Attributes must be read here, before the loop calls next() and moves the cursor off the
        // item's start tag.
        msgDefinition.visible = xml.getBoolAttributeValue("visible")

        var event: Int
        var isSubItemOfPrevParse: Boolean
        loop@ while (true) {
            event = xml.next()
            // The first END_TAG reached is taken as the item's own end, because the loop body
            // consumes each child's end tag.
            if (event == XmlPullParser.END_TAG) {
                break
            } else if (event != XmlPullParser.START_TAG) {
                continue
            }

            val tagName = xml.getName()
            isSubItemOfPrevParse = parseCommonSubItems(tagName, xml)
            when (tagName) {
                "binding" -> { //<binding>
                    msgDefinition.bindingParentItem =
                        xml.getAttributeValue("parent-item")

                    msgDefinition.ignoreCalcAfterChange =
                            xml.getBoolAttributeValue("ignore-after-change")

                    msgDefinition.calculationQuery =
                        xml.getAttributeValue("calculation-query")

                    msgDefinition.requiredBind = xml.getAttributeValue("required-binding")
                    // Steps onto the binding end tag so the next pass does not take it for the
                    // item's end. This expects binding to have no content.
                    xml.next()
                }

                else -> if (!isSubItemOfPrevParse) {
                    xml.skip()
                }
            }
        }
    }

}
