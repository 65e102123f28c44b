package gr.dorbeno.sfa.ui.detailsview.definition.itemparser

import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.PlaceItemDefinition
import gr.dorbeno.sfa.utils.XmlPullUtils
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

/**
 * Parser for item of type place
 */
class PlaceItemParser
/**
 * Class Constructor
 * @param editType  Forces the type of input type for the render of the item
 */
(
        editType: String) : TextItemParser(editType) {

    override fun buildDefinition(): ItemDefinition {
        return PlaceItemDefinition()
    }

    /**
     * Parses item definition
     * @param xml XML source pointing onto current details view item node
     */
    @Throws(IOException::class, XmlPullParserException::class)
    override fun parse(xml: XmlPullUtils, mode: DetailViewMode) {
        // These attributes are read before super.parse, because it moves the parser off the item's
        // start tag and they would no longer be readable afterwards.
        val latColumn = xml.getAttributeValue("lat")
        val lngColumn = xml.getAttributeValue("lng")
        val telColumn = xml.getAttributeValue("tel")
        val numberColumn = xml.getAttributeValue("number")
        val zipCodeColumn = xml.getAttributeValue("postalCode")

        super.parse(xml, mode)

        // The cast holds because buildDefinition returns a PlaceItemDefinition, which the
        // inherited text parsing fills in first.
        val placeDefinition = definition as PlaceItemDefinition
        placeDefinition.let {
            it.latColumn = latColumn
            it.lngColumn = lngColumn
            it.telColumn = telColumn
            it.number = numberColumn
            it.postalCode = zipCodeColumn
        }
    }

}
