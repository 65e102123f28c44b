/*
 * Builds a text item definition from a details view item element. parseCommon reads shared
 * settings, then text attributes are read from the item's start tag. When a Lookup attribute names
 * a lookup, its definition is loaded and copied into a combo definition. The constructor's edit
 * type, if not blank, overrides the definition's edit type. A loop then walks the child elements
 * until the item's end tag. Binding children fill binding fields, param children add query
 * parameters to the combo, and other unhandled children are skipped.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemparser

import gr.dorbeno.sfa.ui.comboitemshandler.ComboDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.TextItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.lookup.LookupDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.lookup.LookupParser
import gr.dorbeno.sfa.utils.XmlPullUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

/**
 * Parses a text item
 */
open class TextItemParser
/**
 * Class constructor
 * @param mEditType  A string that defines edit type
 */
(
        /**
         * Edit type applied to the item when not blank
         */
        private val mEditType: String) : ItemParser() {

    override fun buildDefinition(): ItemDefinition {
        return TextItemDefinition()
    }

    /**
     * Parses item definition
     * @param xml XML source pointing onto current details view item node
     */
    @Throws(IOException::class, XmlPullParserException::class)
    override fun parse(xml: XmlPullUtils, mode: DetailViewMode) {
        parseCommon(xml, mode)
        // The cast requires definition to be a TextItemDefinition, as buildDefinition returns, or
        // ClassCastException is thrown.
        val textItemDefinition = definition as TextItemDefinition
        textItemDefinition.let {
            it.inputType = xml.getAttributeValue("input-type")
            it.varFormat = xml.getAttributeValue("var-format")
            it.multiline = xml.getBoolAttributeValue("multiline")
            it.maxLength = xml.getIntAttributeValue("max-length")
            it.maxLines = xml.getIntAttributeValue("max-lines")
            it.icon = xml.getAttributeValue("icon")

            // Without a Lookup attribute no combo definition is set here, so later param children
            // have nowhere to go from this step.
            val lookupFilename = xml.getAttributeValue("Lookup")
            if (lookupFilename != null) {
                try {
                    val comboDefinition = ComboDefinition()

                    val lookupDefinition: LookupDefinition
                    // A name containing ".lkd" is parsed as a lookup file by LookupParser. Any
                    // other name is resolved through LookupHandler.
                    if (lookupFilename.contains(".lkd")) {
                        LookupParser(lookupFilename).run {
                            parse()
                            lookupDefinition = this.definition
                        }
                    } else {
                        lookupDefinition = LookupHandler(lookupFilename).definition
                    }

                    // Only the first comma-separated display column is used, for example
                    // "name,code" gives "name".
                    comboDefinition.queryDisplayValue = lookupDefinition.displayColumn.split(",").first()
                    comboDefinition.queryInitialDataValue = lookupDefinition.initialDataColumn
                    comboDefinition.queryDataValue = lookupDefinition.dataColumn
                    comboDefinition.querySearchValue = lookupDefinition.searchColumn
                    comboDefinition.query = lookupDefinition.query
                    comboDefinition.queryDefaultFilters = lookupDefinition.defaultFilters
                    comboDefinition.queryOrderBy = lookupDefinition.orderBy

                    comboDefinition.preSelectedValueDefinition = lookupDefinition.preSelectedValueDefinition

                    it.comboDefinition = comboDefinition
                } catch (e: Exception) {
                    e.printStackTrace()

                }

            }
        }
    // A blank edit type, such as whitespace only, leaves whatever editType the definition already
    // has.
    if (!mEditType.isBlank()) {
        textItemDefinition.editType = mEditType
    }
    var event: Int
    var isSubItemOfPrevParse: Boolean

loop@ while (true) {
    event = xml.next()
    // Each child's end tag is consumed inside the loop, so the first END_TAG here closes the item.
    if (event == XmlPullParser.END_TAG) {
        break
    } else if (event != XmlPullParser.START_TAG) {
        continue
    }
    val tagName = xml.getName()
    isSubItemOfPrevParse = parseCommonSubItems(tagName, xml)

    when (tagName) {
        "binding" -> { //<binding>
            textItemDefinition.let {
                it.bindingParentItem = xml.getAttributeValue("parent-item")
                it.ignoreCalcAfterChange =
                        xml.getBoolAttributeValue("ignore-after-change")
                it.calculationQuery = xml.getAttributeValue("calculation-query")
                it.requiredbind = xml.getAttributeValue("required-binding")
            }
            // Moves onto binding's end tag so the loop does not take it for the item's end. This
            // expects binding to be empty.
            xml.next()
        }
        "param" -> { //<param >

            val param = ComboQueryParam()
            param.name = xml.getAttributeValue("name")
            param.value = xml.getAttributeValue("value")
            // The parameter is silently dropped when no combo definition or no queryParams list
            // exists. Params therefore only take effect after a lookup has set the combo.
            textItemDefinition.comboDefinition?.queryParams?.add(param)
            // Steps over the param end tag in the same way as for binding, and likewise expects
            // param to be empty.
            xml.next()
        }

        else -> if (!isSubItemOfPrevParse) {
            // Only tags that parseCommonSubItems did not handle are skipped, so its handling is
            // not undone by a second skip.
            xml.skip()
        }
    }
}

    }
}
