/*
 * Builds a details-screen layout from an XML command file. parse fetches the text for filePath
 * with the given params, reads the mode and refresh flag from the root item, then walks section,
 * row and subView tags, grouping item definitions into rows and rows into sections. Each subView's
 * type attribute picks a parser, and that parser receives the mode read earlier, so the mode must
 * be set before any subView is handled. After the walk, resolveBindings links combo items to the
 * combos they name as parents. Nothing is cleared between calls, so a second parse appends to
 * sectionDefinitions.
 */
package gr.dorbeno.sfa.screens.details

import gr.dorbeno.sfa.commands.CommandFactory
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.RowDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.SectionDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.combo.ComboItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemparser.ItemParserFactory
import gr.dorbeno.sfa.utils.getBool
import gr.dorbeno.sfa.utils.XmlPullUtils
import org.xmlpull.v1.XmlPullParser
import java.io.IOException

class DetailsViewDefinition(private val filePath: String) {
    private val _sectionDefinitions = mutableListOf<SectionDefinition>()
    /**
     * Returns the backing list itself, so callers can change the parsed sections.
     */
    val sectionDefinitions: MutableList<SectionDefinition> get() = _sectionDefinitions
    private var _mode: DetailViewMode = DetailViewMode.NEW
    val mode: DetailViewMode get() = _mode
    /**
     * Stays true unless the root item carries a non-blank value that getBool rejects.
     */
    private var _shouldRefreshForChanges: Boolean = true
    val shouldRefreshForChanges: Boolean get() = _shouldRefreshForChanges

    fun parse(params: ArrayList<PassedParamForCommand>) {
        try {
            val xmlText = try {
                CommandFactory.getCommandFileText(filePath, params)
            } catch (e: IOException) {
                // On IOException, or on null text at the next step, parse returns before
                // resolveBindings runs.
                e.printStackTrace();
                return
            }
            val parser = XmlPullUtils()
            parser.createParser(xmlText ?: return)
            // If drillToChild returns false, no sections are read, but resolveBindings still runs.
            if (parser.drillToChild("ui", "item")) {
                val modeStr = parser.getAttributeValue("mode")?.trim()?: ""
                // Matching ignores case after trimming, so " Edit " gives EDIT. Any other value,
                // or no value, gives NEW.
                _mode = if ("edit".equals(modeStr, true)) DetailViewMode.EDIT else DetailViewMode.NEW
                val refreshAttr = parser.getAttributeValue("should-refresh-for-changes")
                _shouldRefreshForChanges = refreshAttr.isNullOrBlank() || refreshAttr.getBool()
                var currentSectionName: String? = null
                var currentSectionTitle: String = ""
                var currentExpanded: Boolean = true
                var currentRows = mutableListOf<RowDefinition>()
                var currentRowItems = mutableListOf<ItemDefinition>()
                var currentRowIndex = 0
                var sectionCounter = 0
                var inRow = false
                var currentRowVisible = true
                // The walk stops at the closing item tag or at the end of the document, whichever
                // comes first.
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    val name = parser.getName()
                    val eventType = parser.getEventType()
                    if (eventType == XmlPullParser.END_TAG && name == "item") {
                        if (currentRows.isNotEmpty()) {
                            // Trailing rows take sectionCounter + 1 without incrementing it. After
                            // two sections this section is numbered 3. Because closing a section
                            // resets the title and the expanded flag, these rows get "" and true.
                            _sectionDefinitions.add(SectionDefinition(sectionCounter + 1, null, currentSectionTitle, currentExpanded, currentRows))
                            currentRows = mutableListOf()
                        }
                        break
                    }
                    if (eventType == XmlPullParser.START_TAG && name == "section") {
                        // Rows collected outside any section form their own untitled section
                        if (currentRows.isNotEmpty()) {
                            // Rows that come before the first section become section 1, and that
                            // section becomes 2.
                            sectionCounter++
                            _sectionDefinitions.add(SectionDefinition(sectionCounter, null, "", true, currentRows))
                        }
                        sectionCounter++
                        currentSectionName = parser.getAttributeValue("name")
                        currentSectionTitle = parser.getAttributeValue("title") ?: ""
                        currentExpanded = parser.getBoolAttributeValue("expanded", true)
                        currentRows = mutableListOf()
                        continue
                    }
                    if (eventType == XmlPullParser.END_TAG && name == "section") {
                        // A section with no rows is dropped, but its number is still used, so the
                        // numbers can skip.
                        if (currentRows.isNotEmpty()) {
                            val sectionDef = SectionDefinition(sectionCounter, currentSectionName, currentSectionTitle, currentExpanded, currentRows)
                            _sectionDefinitions.add(sectionDef)
                        }
                        currentSectionName = null
                        currentSectionTitle = ""
                        currentExpanded = true
                        currentRows = mutableListOf()
                        continue
                    }
                    if (eventType == XmlPullParser.START_TAG && name == "row") {
                        // The row index runs across all sections and is never reset. A row that
                        // ends up empty is dropped but still uses up its index.
                        currentRowIndex++
                        currentRowVisible = parser.getBoolAttributeValue("visible", true)
                        currentRowItems = mutableListOf()
                        inRow = true
                        continue
                    }
                    if (eventType == XmlPullParser.END_TAG && name == "row") {
                        if (currentRowItems.isNotEmpty())
                            currentRows.add(RowDefinition(currentRowIndex, currentRowVisible, currentRowItems))
                        currentRowVisible = true
                        inRow = false
                        continue
                    }
                    if (eventType == XmlPullParser.START_TAG && name == "subView") {
                        val type: String? = parser.getAttributeValue("type")
                        val itemParser = ItemParserFactory.getItemParser(type)
                        // If the factory returns null for the type, this subView adds no item.
                        itemParser?.apply {
                            parse(parser, _mode)
                            definition.apply {
                                // A hidden row hides every item in it. An item that is already
                                // hidden stays hidden even inside a visible row.
                                isHidden = isHidden || !currentRowVisible
                                // A subView outside a row gets a row of its own
                                if (inRow) {
                                    currentRowItems.add(this)
                                } else {
                                    // Outside a row, currentRowVisible is back to true. The prefix
                                    // increment draws from the same counter that rows use.
                                    currentRows.add(RowDefinition(++currentRowIndex, currentRowVisible, listOf(this)))
                                }
                            }
                        }
                        continue
                    }
                }
            }
            resolveBindings()
        } catch (e: Exception) {
            // Any other exception is printed and swallowed. Sections added before the failure
            // remain, and the bindings are not resolved.
            e.printStackTrace();
        }
    }

    // Registers each combo item as a dependent child of the combos listed in its binding parent ids
    private fun resolveBindings() {
        val sections = mutableListOf<RowDefinition>().apply {
            sectionDefinitions.forEach {
                addAll(it.rows)
            }
        }
        val items = mutableListOf<ItemDefinition>().apply {
            sections.forEach {
                addAll(it.items)
            }
        }
        // A binding needs at least two items, so smaller layouts are skipped.
        if (items.size < 2) return
        items.forEach { item ->
            if (item is ComboItemDefinition) {
                val itemId = item.id
                val bindingParentId = item.bindingParentID
                if (!itemId.isNullOrBlank() && !bindingParentId.isNullOrBlank()) {
                    // "a,b," splits into [a, b, ""], and dropping the trailing empty entries
                    // leaves [a, b]. Ids are not trimmed, so "a, b" looks for " b".
                    val parentIds = bindingParentId.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                    parentIds.forEach { parentId ->
                        val parent = items.find { it is ComboItemDefinition && it.id == parentId } as? ComboItemDefinition
                        parent?.apply {
                            addDependedChild(item)
                        }
                    }
                }
            }
        }
    }
}
