/*
 * Reads one search item element from an XmlPullUtils positioned on its start tag into a new
 * GeneralSearchItemDefinition. It reads the item's attributes first, then its "query" and
 * "binding" child elements. parse must run before getItemDefinition, which otherwise returns null,
 * and each call replaces the previous definition. On return the pull parser sits on the item's own
 * end tag, so the caller has to step past it.
 */
package gr.dorbeno.sfa.ui.search.parsers;

import gr.dorbeno.sfa.ui.search.itemdefinitions.GeneralSearchItemDefinition;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.io.IOException;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GeneralSearchItemParser {

	// --------- Variables ------------------

	private GeneralSearchItemDefinition mDefinition;

	// --------- Public methods -------------

	public void parse (XmlPullUtils xml) throws IOException, XmlPullParserException{
		mDefinition = new GeneralSearchItemDefinition();
		mDefinition.itemType       		       = xml.getAttributeValue("type");
		String id                          = xml.getAttributeValue("id");
		// A missing or blank id gets a random UUID, so every definition has a non-null id that can
		// serve as a map key and as a binding target.
		if (!StringExtKt.isNullOrBlank(id)){
			mDefinition.id = id;
		}else{
			mDefinition.id             = UUID.randomUUID().toString();
		}
		mDefinition.caption                = xml.getAttributeValue("caption");
		mDefinition.columnName 		       = xml.getAttributeValue("column-name");
		mDefinition.mode                   = xml.getAttributeValue("mode");
		mDefinition.sqlFormat 		       = xml.getAttributeValue("sqlFormat");
		mDefinition.filter 			       = xml.getAttributeValue("filter");
		mDefinition.default_operator 	   = xml.getAttributeValue("default-operator");
		mDefinition.value_operation 	   = xml.getAttributeValue("value-operation");

		String visibleAttribute 	  = xml.getAttributeValue("visible");
		// visible defaults to true: only a value that isBool accepts and getBool reads as false
		// can hide the item, so an absent or unrecognised attribute leaves it visible.
		mDefinition.visible              		        = (!StringExtKt.isBool(visibleAttribute))||StringExtKt.getBool(visibleAttribute);

		mDefinition.default_value	       = xml.getAttributeValue("default-value");
		
		// Unlike visible, this goes straight through getBool, so a missing attribute gets whatever
		// getBool returns for null.
		mDefinition.disabledOnEmptyParent  =  StringExtKt.getBool(xml.getAttributeValue("disable-on-empty-parent"));

		// Walks the item's direct children until the item's END_TAG, ignoring text and any other
		// non-start events.
		while (xml.next() !=  XmlPullParser.END_TAG){
			if (xml.getEventType() != XmlPullParser.START_TAG) 
				continue;

			String child_name = xml.getName();
			if ("query".equals(child_name)){
				mDefinition.queryDisplayValue  = xml.getAttributeValue("display-value");
				mDefinition.queryDataValue     = xml.getAttributeValue("data-value");
				mDefinition.orderBy            = xml.getAttributeValue("order-by");
				// The two-argument overload supplies "false" when the attribute is absent.
				mDefinition.autoSelectSingleValue  = xml.getAttributeValue("auto-select-single-value", "false");
				mDefinition.query = xml.getElementText(child_name);
			}else if (child_name.equals("binding")){
				mDefinition.binding_parentItem = xml.getAttributeValue("parent-combo");
				mDefinition.binding_parentColumn = xml.getAttributeValue("parent-column");
				mDefinition.binding_filterColumn = xml.getAttributeValue("filter-column");
			}
			
			// Each child is assumed to have no nested elements. This single next() steps onto the
			// child's end tag, so the loop's own next() reaches the following sibling instead of
			// mistaking the child's END_TAG for the item's end.
			xml.next(); // to skip the end tag of each child
		}
	}

	public GeneralSearchItemDefinition getItemDefinition () {
		return mDefinition;
	}
}
