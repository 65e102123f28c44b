/*
 * Reads one update rule from the current XML element's attributes, one attribute per field;
 * missing text attributes become empty strings.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions

import gr.dorbeno.sfa.utils.XmlPullUtils

class MirrorField(
    xml: XmlPullUtils
) {
    val table: String = xml.getAttributeValue("update") ?: ""
    val columnToChange: String = xml.getAttributeValue("set") ?: ""
    val keyColumn: String = xml.getAttributeValue("where") ?: ""
    val keyQuery: String = xml.getAttributeValue("equals") ?: ""
    val required: Boolean = xml.getBoolAttributeValue("required")
}
