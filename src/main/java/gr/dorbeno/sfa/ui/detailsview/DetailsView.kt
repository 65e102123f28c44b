/*
 * A vertical LinearLayout that builds a form from a parsed details definition: each section may
 * get a collapsible header, rows with several items get a horizontal sub-layout, and item widgets
 * come from ItemViewFactory. Widgets are kept both in a flat list and in a per-section map; these
 * drive visibility, lookups by name or data binding, and bulk state changes. The view listens to
 * every widget, mirrors values into screenFields and forwards changes to a DetailsDataListener. It
 * also serves as the DataResolver for comboItemsHandler, resolving bindings against contextRow
 * merged with current widget values. Generated child ids are recorded per widget name and carried
 * through saved instance state.
 */
package gr.dorbeno.sfa.ui.detailsview

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.details.DetailsViewDefinition
import gr.dorbeno.sfa.ui.comboitemshandler.ComboItemsHandler
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.MirrorFieldQuery
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.SectionDefinition
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.ItemViewFactory
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.ComboItemWidget
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.DateItemWidget
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.childids.ChildIDsHandler
import gr.dorbeno.sfa.utils.childids.ViewID
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.DataResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.errors.ErrorReporter

/**
 * Detail view
 */

class DetailsView : LinearLayout, DetailItemWidget.ValueChangedListener, DataResolver {

    /**
     * Exposed as a read-only List but backed by an ArrayList that addWidget casts and appends to,
     * in build order; that order decides which widget the firstOrNull lookups return when names or
     * data repeat.
     */
    val widgets: List<DetailItemWidget> = ArrayList()
    /**
     * Section number to the widgets built for it, read by updateVisibility to apply collapse
     * state.
     */
    private val sectionWidgets: MutableMap<Int, MutableList<DetailItemWidget>> = mutableMapOf()
    private var contextRow = CursorRow()
    /**
     * The handler resolves its bindings by calling back into resolveData of this view.
     */
    private val comboItemsHandler: ComboItemsHandler = ComboItemsHandler().apply { setDataResolver(this@DetailsView) }
    /**
     * Widget name to generated view id, persisted through SavedState.
     */
    private var mChildIDs: ChildIDsHandler = ChildIDsHandler()
    /**
     * Section number to expanded flag; only sections with a header get an entry, and
     * updateVisibility treats a missing entry as expanded.
     */
    private val expandedSections: MutableMap<Int, Boolean> = mutableMapOf()
    /**
     * Widget screenField name to its latest value, seeded in addWidget and refreshed on every
     * value change.
     */
    val screenFields: CursorRow = CursorRow()
    private var mListener: DetailsDataListener? = null
    var definition: DetailsViewDefinition? = null
        private set

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        this.orientation = LinearLayout.VERTICAL
    }

    /**
     * True when every widget reports initialized; with no widgets, all() on an empty list makes
     * this true.
     */
    val initialized: Boolean
        get() = widgets.all {
            it.isInitialized()
        }

    /**
     * False when there are no widgets.
     */
    val isChanged: Boolean
        get() = widgets.any { it.isChanged() }

    /**
     * Order matters after building: visibility first, then initial bindings (NEW mode only), then
     * reference values, then onAllReady for combos. Widgets receive the contextRow held at build
     * time, so a later setInitialData reaches them only through refresh or updateData. Any
     * exception goes to ErrorReporter and is not rethrown, so views added before it stay in place.
     */
    @JvmOverloads
    fun setDefinition(definitionFilePath: String, params: ArrayList<PassedParamForCommand>? = null) {
        try {
            definition = DetailsViewDefinition(definitionFilePath)
            definition?.let { definition ->
                definition.parse(params ?: ArrayList())
                val itemViewFactory = ItemViewFactory.getInstance()
                itemViewFactory.setComboHandler(comboItemsHandler)
                for (section in definition.sectionDefinitions) {
                    if (section.isSection()) {
                        addView(buildSectionHeader(section))
                    }
                    for (row in section.rows) {
                        var layout: LinearLayout? = null
                        // Only rows with more than one item get a horizontal wrapper; a
                        // single-item row is added straight to this view.
                        if (row.items.size > 1) {
                            layout = LinearLayout(context).apply {
                                orientation = HORIZONTAL
                                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                            }
                        }
                        layout?.let { addView(it) }
                        for (item in row.items) {
                            // A null widget from the factory means the item is skipped.
                            itemViewFactory.getWidget(context, item, contextRow, this)?.let { widget ->
                                if (widget is ComboItemWidget) {
                                    comboItemsHandler.add(widget)
                                }
                                widget.addOnValueChangedListener(this)
                                addWidget(layout, section.number, widget)
                            }
                        }
                    }
                }
                // Runs once every header has recorded its expanded state in expandedSections.
                updateVisibility()

                if (definition.mode == DetailViewMode.NEW) {
                    fireInitialBindings() // Handle bindings even without information yet
                }
                // Runs after all widgets and bindings exist, so each reference reads the
                // referenced widget's value as it stands then.
                setInitialReferenceValues()

                comboItemsHandler.onAllReady()
            }
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        }
    }

    /**
     * A widget is hidden when its section is explicitly collapsed or its definition is hidden.
     * Example: section 2 collapsed gives expandedSections[2] = false, so its widgets go GONE; a
     * headerless section has no entry, null != false, so its widgets stay visible unless hidden.
     */
    private fun updateVisibility() {
        for (widget in widgets) {
            val keyAndValues = sectionWidgets.toList().firstOrNull { it.second.contains(widget) }
            if (keyAndValues != null) {
                val show = expandedSections[keyAndValues.first] != false && !widget.definition.isHidden
                widget.visibility = if (show) View.VISIBLE else View.GONE
            }
        }
    }

    private fun buildSectionHeader(section: SectionDefinition): View {
        // Inflated unattached because the caller adds the header itself.
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_section_header, this, false).apply {
            id = View.generateViewId()
        }
        val title = view.findViewById<TextView>(R.id.section_header_title)
        title.text = section.title
        val expand = view.findViewById<ImageView>(R.id.section_header_expanded)
        // Down arrow marks expanded, up arrow collapsed; the click handler swaps them when
        // toggling.
        expand.setImageResource(if (section.expanded) R.drawable.ic_arrow_down else R.drawable.ic_arrow_up)
        expandedSections[section.number] = section.expanded
        view.setOnClickListener {
            val expandedBefore = expandedSections[section.number] == true
            expandedSections[section.number] = !expandedBefore
            expand.setImageResource(if (expandedBefore) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)
            updateVisibility()
        }

        return view
    }

    /**
     * Checks every ordered pair, so the cost grows with the square of the widget count; only bound
     * widgets with a non-null value are pushed, as strings.
     */
    private fun fireInitialBindings() {
        // Compare all widgets against all widgets
        for (widget in widgets) {
            for (boundWidget in widgets) {
                if (widget.isBoundToWidget(boundWidget)) {
                    if (boundWidget.getValue() != null) {
                        widget.onBoundWidgetValueChanged(boundWidget, boundWidget.getValue().toString())
                    }
                }
            }
        }
    }

    private fun setInitialReferenceValues() {
        for (widget in widgets) {
            // The reference is matched exactly against another widget's data string through
            // getWidgetFromData; a null referenced value is passed on as null.
            val referValue = widget.definition.referenceValue
            if (referValue != null) {
                val referenceWidget = getWidgetFromData(referValue)
                if (referenceWidget != null) {
                    val value = referenceWidget.getValue()
                    widget.setValue(value?.toString())
                }
            }
        }
    }

    /**
     * Only replaces the row; existing widgets are not told.
     */
    fun setInitialData(contextRow: CursorRow) {
        // Will overwrite whatever is present
        this.contextRow = contextRow
    }

    fun updateData(newDataRow: CursorRow) {
        // Will overwrite whatever is present
        this.contextRow = newDataRow
        // Unlike setInitialData, pushes the new row to every widget.
        for (widget in widgets) {
            widget.updateData(newDataRow)
        }
    }

    /**
     * Merges the new columns into contextRow, then for each column sets the first widget whose
     * data is exactly that column in double braces, ignoring case. Example: key "price" matches
     * data "{{PRICE}}"; widgets bound by any other expression are not updated.
     */
    fun updateValues(newDataRow: CursorRow) {
        contextRow = contextRow.mergeWith(newDataRow)
        for (entry in newDataRow.data.entries) {
            val widget = widgets.firstOrNull { it.definition.data.equals("{{${entry.key}}}", true) }
            widget?.setValue(entry.value?.toString())
        }
    }

    fun setSaved() {
        for (widget in widgets) {
            widget.saved()
        }
    }

    fun refresh() {
        for (widget in widgets) {
            // Re-sends the current contextRow, for example after setInitialData.
            widget.updateData(contextRow)
        }
    }

    private fun addWidget(parent: LinearLayout?, sectionNum: Int, widget: DetailItemWidget) {
        val wName = widget.definition.name
        val id = View.generateViewId()

        // Widgets in a row get zero width and weight 1 so they split it equally, three items
        // taking a third each; standalone widgets fill the parent width.
        val params = if (parent == null)
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f)
        else
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        params.gravity = Gravity.BOTTOM
        widget.layoutParams = params
        mChildIDs.set(wName, id) // Kept so the id can be restored with the saved state
        widget.id = id
        // addView returns Unit, so the elvis branch runs only when parent is null.
        parent?.addView(widget) ?: addView(widget)
        (widgets as MutableList<DetailItemWidget>).add(widget)
        val section = sectionWidgets.getOrPut(sectionNum) { ArrayList() }
        section.add(widget)
        // Seeds screenFields with the widget's starting value.
        fillScreenFields(widget)
    }

    /**
     * Skips widgets without a screenField; the stored value may be null.
     */
    private fun fillScreenFields(widget: DetailItemWidget) {
        val screenField = widget.definition.screenField
        if (screenField != null) {
            screenFields.put(screenField, widget.getValue())
        }
    }

    override fun onValueChanged(widget: DetailItemWidget, name: String, value: String?) {
        fillScreenFields(widget)
        mListener?.onValueChanged(widget, name, value)
    }

    override fun onComboContentsChangedBecauseOfBinding(parentId: String, widget: DetailItemWidget) {
        mListener?.onComboContentsChangedBecauseOfBinding(parentId, widget)
    }

    fun setDataListener(listener: DetailsDataListener) {
        this.mListener = listener
    }

    /**
     * Only DateItemWidget instances are considered, matched case-sensitively on their definition
     * name.
     */
    fun getBindingEntity(parent: String): DateItemWidget? {
        // Finds the date widget whose name matches the parent
        for (widget in widgets) {
            if (widget is DateItemWidget) {
                if (widget.mDefinition.name == parent) {
                    return widget
                }
            }
        }
        return null
    }

    fun setReadOnly(readOnly: Boolean) {
        for (widget in widgets) {
            widget.setReadOnly(readOnly)
        }
    }

    /**
     * Matching ignores case via toLower; widgets not named keep their state, and an empty names
     * list changes nothing.
     */
    fun setEditable(editable: Boolean, vararg names: String) {
        val lowerNames = names.map { it.toLower() }
        widgets.filter { it.name.toLower() in lowerNames }
            .forEach { it.setCurrentEditableState(editable) }
    }

    /**
     * Applies to every widget with that exact name, whereas getValue returns only the first match.
     */
    fun setValue(itemName: String, value: String?) {
        for (widget in widgets) {
            if (widget.name == itemName) {
                widget.setValue(value)
            }
        }
    }

    fun clearValue(itemName: String) {
        for (widget in widgets) {
            if (widget.name == itemName) {
                widget.clearValue()
            }
        }
    }

    /**
     * Returns null both when no widget matches and when the matching widget holds null.
     */
    fun getValue(itemName: String): Any? {
        for (widget in widgets) {
            if (widget.name == itemName) {
                return widget.getValue()
            }
        }
        return null
    }

    fun setContext(context: Context) {
        for (widget in widgets) {
            widget.setContext(context)
        }
    }

    /**
     * Builds the lookup row from contextRow merged with current widget values; an unresolved
     * binding yields an empty string.
     */
    override fun resolveData(binding: String): String {
        val newValues = gatherDataFromWidgets()
        val newRow = contextRow.mergeWith(newValues)
        return DataBindingResolver.resolve(binding, RowColumnBrowser(newRow), "") ?: ""
    }

    private fun gatherDataFromWidgets(): CursorRow {
        val newRow = CursorRow()
        for (widget in widgets) {
            val dataColumn = widget.dataColumn
            // Widgets with a null or blank dataColumn contribute nothing; a widget's value may be
            // null.
            if (!dataColumn.isNullOrBlank()) {
                val value = widget.getValue()
                newRow.put(dataColumn, value)
            }
        }
        return newRow
    }

    override fun onSaveInstanceState(): Parcelable? {
        // Falls back to EMPTY_STATE when the parent gives no state, since SavedState needs a
        // non-null superState.
        val parentSavedState: Parcelable = super.onSaveInstanceState() ?: BaseSavedState.EMPTY_STATE
        return SavedState(parentSavedState).apply {
            ids.addAll(mChildIDs.iDs)
        }
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }
        // The saved ids are loaded before the parent restores, then reapplied to widgets by name.
        mChildIDs.load(ArrayList(state.ids))
        super.onRestoreInstanceState(state.superState)
        restoreWidgetIDs()
    }

    private fun restoreWidgetIDs() {
        val ids = mChildIDs.iDs
        for (id in ids) {
            for (widget in widgets) {
                if (widget.definition.name == id.name) {
                    // Every widget with that exact name receives the saved id.
                    widget.id = id.id
                }
            }
        }
    }

    fun getWidgetFromData(data: String): DetailItemWidget? {
        // Exact, case-sensitive match, unlike getWidgetByName which ignores case.
        return widgets.firstOrNull { it.definition.data == data }
    }

    fun <T : DetailItemWidget> getWidgetByName(name: String): T? {
        // Returns the first widget whose name matches ignoring case, or null when none does.
        return widgets.firstOrNull { it.definition.name.equals(name, true) } as? T
    }

    interface DetailsDataListener {
        fun onValueChanged(widget: DetailItemWidget, name: String, value: String?)
        fun onComboContentsChangedBecauseOfBinding(parentId: String, widget: DetailItemWidget)
    }

    /**
     * Collects mirror queries from widgets whose definition lists mirror fields, in widget order.
     */
    fun getMirrorQueries(): ArrayList<MirrorFieldQuery> {
        return ArrayList<MirrorFieldQuery>().apply {
            widgetsWithMirrorFields().forEach {
                it.mirrorFieldQueries.let { queries ->
                    addAll(queries)
                }
            }
        }
    }

    private fun widgetsWithMirrorFields(): List<DetailItemWidget> = widgets.filter {
        it.definition.mirrorFields.isNotEmpty()
    }

    /**
     * Parcels the ViewID list after the superclass state; the parcel constructor must read in the
     * same order writeToParcel writes.
     */
    private class SavedState : BaseSavedState {
        val ids: MutableList<ViewID> = ArrayList()

        constructor(parcel: Parcel) : super(parcel) {
            ids.clear()
            parcel.createTypedArrayList(ViewID.CREATOR)?.let { ids.addAll(it) }
        }

        constructor(superState: Parcelable) : super(superState)

        override fun writeToParcel(out: Parcel?, flags: Int) {
            super.writeToParcel(out, flags)
            out?.writeTypedList(ids)
        }

        /**
         * Named CREATOR so Android's parcel machinery finds it as the static creator field.
         */
        companion object CREATOR : Parcelable.Creator<SavedState> {
            override fun createFromParcel(source: Parcel): SavedState {
                return SavedState(source)
            }

            override fun newArray(size: Int): Array<SavedState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
