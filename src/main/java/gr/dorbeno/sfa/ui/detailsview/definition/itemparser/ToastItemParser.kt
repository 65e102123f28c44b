package gr.dorbeno.sfa.ui.detailsview.definition.itemparser

import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ToastItemDefinition
import gr.dorbeno.sfa.utils.XmlPullUtils
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class ToastItemParser : ItemParser() {
    override fun buildDefinition(): ItemDefinition {
        return ToastItemDefinition()
    }

    @Throws(IOException::class, XmlPullParserException::class)
    override fun parse(xml: XmlPullUtils, mode: DetailViewMode) {
        parseCommon(xml, mode)
        val definition = definition as ToastItemDefinition
        // Reads child events until the first END_TAG, which is taken as the closing tag of this
        // item element.
        while (xml.next() != XmlPullParser.END_TAG) {
            if (xml.getEventType() != XmlPullParser.START_TAG) continue
            val name = xml.getName()
            // Every child START_TAG, including binding, is first offered to parseCommonSubItems;
            // its result is used only for names other than binding.
            val found = parseCommonSubItems(name, xml)
            // Binding values come from attributes only, so absent attributes leave whatever the
            // getters return for a missing attribute.
            if (name == "binding") {
                definition.bindingParentItem = xml.getAttributeValue("parent-item")
                definition.ignoreCalcAfterChange = xml.getBoolAttributeValue("ignore-after-change")
                definition.calculationQuery = xml.getAttributeValue("calculation-query")
                definition.requiredbind = xml.getAttributeValue("required-binding")
                // Advances past the binding start tag so its END_TAG is not taken by the loop as
                // the item's own end.
                xml.next()
            } else if (!found) {
                // Elements that are neither common nor binding are handed to skip.
                xml.skip()
            }
        }
    }
}
