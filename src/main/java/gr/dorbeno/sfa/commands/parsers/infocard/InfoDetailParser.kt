/*
 * Reads an info-card item definition from XML. parse expects the parser's definition to be a
 * DetailInfoDefinition, the type buildDefinition returns. It fills the common fields through
 * parseCommon, then reads the icon, lat and lng attributes, an optional edit type passed to the
 * constructor, and the first parsed action.
 */
package gr.dorbeno.sfa.commands.parsers.infocard

import gr.dorbeno.sfa.commands.parsers.ActionsParser
import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemparser.ItemParser
import gr.dorbeno.sfa.utils.XmlPullUtils
import java.io.IOException
import org.xmlpull.v1.XmlPullParserException

class InfoDetailParser(val editType : String? = null) : ItemParser() {

	override fun buildDefinition(): ItemDefinition {
		return DetailInfoDefinition()
	}

	@Throws(IOException::class, XmlPullParserException::class)
	override fun parse(xml: XmlPullUtils, mode: DetailViewMode) {
		super.parseCommon(xml, mode)
		with(definition as DetailInfoDefinition) {
			icon = xml.getAttributeValue("icon")
			latColumn = xml.getAttributeValue("lat")
			lngColumn = xml.getAttributeValue("lng")
			// A null or blank constructor editType leaves the definition's own editType unchanged.
			if(!this@InfoDetailParser.editType.isNullOrBlank()) {
				this.editType = this@InfoDetailParser.editType
			}
			val actions = ActionsParser.getInstance().parseActions(xml)
			// Only the first action is kept; a null or empty result leaves action unchanged.
			if (actions != null && actions.size > 0) {
				action = actions[0]
			}
		}
	}
}
