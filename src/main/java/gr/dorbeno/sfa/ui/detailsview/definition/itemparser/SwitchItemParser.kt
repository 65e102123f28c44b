/*
 * Builds a switch item definition from a details view item element. parseCommon reads the shared
 * settings first. The switch attributes (input type, multiline, length and line limits, and on/off
 * captions) are then copied while the cursor is still on the item's start tag. A loop walks the
 * child elements until the item's end tag. It offers each child to parseCommonSubItems and reads a
 * binding child. Any other child is skipped unless parseCommonSubItems reported it as handled.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemparser

import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.SwitchItemDefinition
import gr.dorbeno.sfa.utils.XmlPullUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

/**
 * Parses the item of type switch
 */
open class SwitchItemParser
/**
 * Class constructor
 */
    : ItemParser() {

    override fun buildDefinition(): ItemDefinition {
        return SwitchItemDefinition()
    }

    /**
     * Parses item definition
     * @param xml XML source pointing onto current details view item node
     */
    @Throws(IOException::class, XmlPullParserException::class)
    override fun parse(xml: XmlPullUtils, mode: DetailViewMode) {
        this.parseCommon(xml, mode)
        // The cast requires definition to be a SwitchItemDefinition, the type buildDefinition
        // returns; otherwise ClassCastException is thrown.
        val switchDefinition = definition as SwitchItemDefinition
        // These reads must come before the loop's first next(), because attributes belong to the
        // current start tag.
        switchDefinition.let {
            it.inputType = xml.getAttributeValue("input-type")
            it.multiline = xml.getBoolAttributeValue("multiline")
            it.maxLength = xml.getIntAttributeValue("max-length")
            it.maxLines = xml.getIntAttributeValue("max-lines")
            it.captionOn = xml.getAttributeValue("caption-on")
            it.captionOff = xml.getAttributeValue("caption-off")
        }

        var event: Int
        var isSubItemOfPrevParse: Boolean
        loop@ while (true) {
            event = xml.next()
            // Because every child's end tag is consumed in the loop body, the first END_TAG seen
            // here closes the item itself.
            if (event == XmlPullParser.END_TAG) {
                break
            } else if (event != XmlPullParser.START_TAG) {
                continue
            }
            val tagName = xml.getName()
            isSubItemOfPrevParse = parseCommonSubItems(tagName, xml)

            when {
                tagName == "binding" -> { //<binding>
                    // For switches only parent-item and calculation-query are taken from binding.
                    // Its other attributes are not read.
                    switchDefinition.run {
                        bindingParentItem = xml.getAttributeValue("parent-item")
                        calculationQuery = xml.getAttributeValue("calculation-query")
                    }
                    // Moves onto binding's end tag so the loop does not mistake it for the item's
                    // end. A binding with content would break this.
                    xml.next()
                }

                else -> {
                    // A tag that parseCommonSubItems handled is not skipped. Skipping it as well
                    // would move the cursor past content that belongs to later siblings.
                    if (!isSubItemOfPrevParse) {
                        xml.skip()
                    }
                }
            }
        }
    }

}
