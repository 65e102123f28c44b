/*
 * Supplies a BarcodeItemDefinition as the object to fill and hands all parsing to the inherited
 * TextItemParser, built with the edit type the caller gives; parse adds nothing of its own.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemparser

import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.BarcodeItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.utils.XmlPullUtils

class BarcodeItemParser(editType: String) : TextItemParser(editType) {
    override fun buildDefinition(): ItemDefinition {
        return BarcodeItemDefinition()
    }

    override fun parse(xml: XmlPullUtils, mode: DetailViewMode) {
        super.parse(xml, mode)
    }
}
