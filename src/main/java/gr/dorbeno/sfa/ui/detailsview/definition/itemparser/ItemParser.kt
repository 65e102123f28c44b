/*
 * Base for parsers that turn one detail-view item element into an ItemDefinition. A subclass's
 * parse calls parseCommon first, which creates a fresh definition through buildDefinition and
 * reads the attributes every item shares. The subclass then reads its own attributes and may walk
 * the children, offering each child name to parseCommonSubItems before its own cases.
 */
package gr.dorbeno.sfa.ui.detailsview.definition.itemparser

import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.MirrorField
import gr.dorbeno.sfa.utils.XmlPullUtils
import org.xmlpull.v1.XmlPullParser

abstract class ItemParser {
    /**
     * Set only by parseCommon, and reading it earlier throws. Each parse replaces the previous
     * definition, so one instance holds only the last parsed item.
     */
    lateinit var definition: ItemDefinition

    abstract fun parse(xml: XmlPullUtils, mode: DetailViewMode)
    protected abstract fun buildDefinition(): ItemDefinition

    protected fun parseCommon(xml: XmlPullUtils, mode: DetailViewMode) {
        definition = buildDefinition()
        with(definition){
            name = xml.getAttributeValue("name")
            caption = xml.getAttributeValue("caption")
            varCaption = xml.getAttributeValue("var-caption")
            data = xml.getAttributeValue("value")
            isRequired = xml.getBoolAttributeValue("required")
            isReadOnly = xml.getBoolAttributeValue("read-only")
            isReadOnlyStr = xml.getAttributeValue("read-only", "false")
            ignoreChanges = xml.getBoolAttributeValue("ignore-changes")
            initialValue = xml.getAttributeValue("initial-value")
            editable = xml.getAttributeValue("editable")
            validation = xml.getAttributeValue("validation")
            isHidden = !xml.getBoolAttributeValue("visible", true)
            actionType = xml.getAttributeValue("action-type")
            showWhenEmpty = xml.getBoolAttributeValue("show-when-empty", true)
            alterColumns = xml.getAttributeValue("alter-columns")
            // In EDIT mode the value attribute replaces initial-value, e.g. value="NAME" with
            // initial-value="X" leaves initialValue as "NAME".
            if (mode == DetailViewMode.EDIT)
                initialValue = data

            referenceValue = xml.getAttributeValue("reference-value")
            nullWhenEmpty = xml.getBoolAttributeValue("null-when-empty")
            screenField = xml.getAttributeValue("screen-field")
        }
    }

    /**
     * Returns true only for a mirror child, which is added to mirrorFields and moved past with one
     * next(); callers use the result so that they do not skip it.
     */
    protected fun parseCommonSubItems(subItemName: String?, xml: XmlPullUtils): Boolean {
        var nextCalled = false
        when (subItemName) {
            "mirror" -> {
                definition.mirrorFields.add(MirrorField(xml))
                xml.next()
                nextCalled = true
            }
        }
        return nextCalled
    }

    /**
     * Walks the child elements of the current element until its end tag, handing each child's
     * name to [action]; a child for which [action] returns true was not consumed and is skipped
     * with its subtree.
     */
    protected inline fun XmlPullUtils.walkUntilTagFinish(action: (String) -> Boolean) {
        // Expects the parser on the item's start tag. Consumed empty children are left on their
        // own end tag, so the next END_TAG seen here belongs to the item itself.
        while (next() != XmlPullParser.END_TAG) {
            if (getEventType() != XmlPullParser.START_TAG) continue
            if (action(getName())) skip()
        }
    }
}
