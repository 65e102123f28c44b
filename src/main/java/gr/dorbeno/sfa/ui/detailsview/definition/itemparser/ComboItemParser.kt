/*
 * Builds a ComboItemDefinition whose nested comboDefinition holds what the combo needs: attributes
 * from the element, the query settings of a named lookup, and the param, binding and action
 * children. The lookup is loaded either by parsing a lookup file or through LookupHandler. Any
 * failure there is only printed, so the item is still produced, just without query settings.
 * Children are walked after the attributes, and each recognised child is consumed with a single
 * next().
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemparser

import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.combo.ComboItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.lookup.LookupParser
import gr.dorbeno.sfa.utils.XmlPullUtils

class ComboItemParser: ItemParser() {
    override fun buildDefinition(): ItemDefinition {
        return ComboItemDefinition()
    }

    override fun parse(xml: XmlPullUtils, mode: DetailViewMode) {
        parseCommon(xml, mode)
        with((definition as ComboItemDefinition)){
            comboDefinition.id = xml.getAttributeValue("name")
            // caption, data and initialValue are the values parseCommon has just stored, so this
            // block must run after it; in EDIT mode initialValue already equals data.
            comboDefinition.caption = caption
            comboDefinition.dataColumn = data
            comboDefinition.initialValue = initialValue
            comboDefinition.autoSelectSingleValue = xml.getBoolAttributeValue("auto-select-single-value")
            comboDefinition.autoSelectFirstValue = xml.getBoolAttributeValue("auto-select-first-value")
            // Defaults apply when the attribute is absent: additional-columns-check becomes
            // "no-columns" and show-empty-value becomes true.
            comboDefinition.additionalColumnsCheck = xml.getAttributeValue("additional-columns-check", "no-columns")
            comboDefinition.disabledOnEmptyParent = xml.getBoolAttributeValue("disable-on-empty-parent")
            comboDefinition.addNew = xml.getBoolAttributeValue("add-new")
            comboDefinition.showEmptyValue = xml.getBoolAttributeValue("show-empty-value", true)

            try {
                // A missing Lookup attribute throws here and is caught below, so this method sets
                // none of the query fields.
                val lookupName = xml.getAttributeValue("Lookup")!!

                // The test matches ".lkd" anywhere in the name, not only as a suffix.
                val lookupDef =  if (lookupName.contains(".lkd")) {
                    val lookupParser = LookupParser(lookupName)
                    lookupParser.parse()
                    lookupParser.definition
                } else {
                    LookupHandler(lookupName).definition
                }
                // Only the first comma-separated display column is kept, e.g. "DESCR,CODE" gives
                // "DESCR".
                comboDefinition.queryDisplayValue = lookupDef.displayColumn.split(",").first()
                comboDefinition.queryInitialDataValue = lookupDef.initialDataColumn
                comboDefinition.queryDataValue = lookupDef.dataColumn
                comboDefinition.querySearchValue = lookupDef.searchColumn
                comboDefinition.query = lookupDef.query
                comboDefinition.queryDefaultFilters = lookupDef.defaultFilters
                comboDefinition.queryOrderBy = lookupDef.orderBy
                comboDefinition.preSelectedValueDefinition = lookupDef.preSelectedValueDefinition
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        xml.walkUntilTagFinish {
            val isCommon = this.parseCommonSubItems(it, xml)
            var nextCalled = isCommon
            when (it) {
                "param" -> {
                    // Each param child adds one entry to queryParams; repeated names are not
                    // merged.
                    val queryParam = ComboQueryParam()
                    queryParam.name = xml.getAttributeValue("name")
                    queryParam.value = xml.getAttributeValue("value")
                    (definition as ComboItemDefinition).comboDefinition.queryParams.add(queryParam)
                    xml.next()
                    nextCalled = true
                }
                "binding" -> {
                    (definition as ComboItemDefinition).comboDefinition.bindingParentItem = xml.getAttributeValue("parent-combo")
                    (definition as ComboItemDefinition).comboDefinition.bindingFilterColumn = xml.getAttributeValue("filter-column")
                    // Each consumed branch advances once, so the walk's own next() moves past this
                    // child's end tag. A repeated binding or action child overwrites the earlier
                    // values.
                    xml.next()
                    nextCalled = true
                }
                "action" -> {
                    (definition as ComboItemDefinition).comboDefinition.actionAddress = xml.getAttributeValue("value")
                    xml.next()
                    nextCalled = true
                }
            }
            // elements that were not consumed get skipped
            !nextCalled
        }
    }
}
