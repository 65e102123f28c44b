/*
 * Tracks detail-screen widget values so it can tell when the screen has finished initializing and
 * whether the user has changed anything since. processWidgets registers each definition and its
 * binding parents. Each widgetDoneInitializing call then marks its widget done, triggers the
 * bindings that name it and records its value as the default. When every widget is done and every
 * binding has been triggered, the listeners are notified, at most once. Later, widgetValueChanged
 * stores values as defaults or as user changes depending on allowUserChanges, and changed()
 * compares the two maps.
 */
package gr.dorbeno.sfa.ui.detailsview.initialization

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget
import gr.dorbeno.sfa.utils.log.LogCat

class DetailWidgetsValueHandler {
    val screenFields = CursorRow()
    private var isInitialized = false
    private val mDefaultValues = HashMap<String, Any?>()
    private val mWidgetInfos = HashMap<String, WidgetInfo>()
    private var valueLastTimeChanged = 0L

    //when set, value changes are recorded as user changes instead of default values
    var allowUserChanges = false

    private val mWidgetNew = HashMap<String, Any>()
    var isChanged = false
        private set

    fun processWidgets(itemDefinitions: ArrayList<ItemDefinition>) {
        for (itemDefinition in itemDefinitions)
            mWidgetInfos[itemDefinition.name] = WidgetInfo(itemDefinition)
    }

    fun widgetDoneInitializing(widget: DetailItemWidget) {
        LogCat.log { "widget: ${widget.name} (${widget.definition.caption}) = ${widget.value}" }

        mWidgetInfos[widget.name]?.apply {
            initialized = true
        }

        for (widgetInfo in mWidgetInfos.values) {
            for (binding in widgetInfo.bindings) {
                // A widget can be a binding parent of several others, so every matching binding in
                // every WidgetInfo is marked.
                if (binding.name == widget.name) {
                    binding.triggered = true
                }
            }
        }

        // The value a widget holds when it finishes initializing becomes the baseline that
        // changed() compares against.
        mDefaultValues[widget.name] = widget.value

        checkEverythingInitialized()
    }

    private fun checkEverythingInitialized() {
        // This flag keeps triggerInitialized from running more than once, whichever path reaches
        // it first.
        if (isInitialized) return

        val initialized = mWidgetInfos.values.all {
            it.initialized && it.bindings.all {
                it.triggered
            }
        }
        if (initialized) {
            isInitialized = true
            triggerInitialized()
        }
    }

    fun widgetValueChanged(widget: DetailItemWidget) {
        var widgetInfo = mWidgetInfos[widget.name]

        // Before initialization, every value is tracked. After it, the assignment happens only
        // when the new value already equals currentValue.
        if (!isInitialized || widget.value == widgetInfo?.currentValue) {
            widgetInfo?.currentValue = widget.value
        }

        if (!widget.definition.screenField.isNullOrEmpty()) {
            screenFields.put(widget.definition.screenField!!, widget.value)
        }

        LogCat.log { "WidgetChange ${widget.name} ${widget.value}" }

        checkValueChangedInterval(widget)
    }

    private fun checkValueChangedInterval(widget: DetailItemWidget) {
        // The first change starts the clock. A change arriving within 200 ms of the previous one
        // moves the timestamp forward. A change arriving after a gap of 200 ms or more forces
        // initialization if it has not happened yet. For example, changes at 0, 100 and 400 ms:
        // the one at 400 is 300 ms late and triggers initialization.
        if (valueLastTimeChanged == 0L) {
            valueLastTimeChanged = System.currentTimeMillis()
        }

        if (System.currentTimeMillis() - valueLastTimeChanged < 200) {
            valueLastTimeChanged = System.currentTimeMillis()
        } else if (!isInitialized) {
            isInitialized = true
            triggerInitialized()
        }

        if (allowUserChanges) {
            try {
                mWidgetNew[widget.name] = widget.value
            } catch (e: Exception) {
                e.printStackTrace()
                mWidgetNew[widget.name] = ""
            }
        } else {
            mDefaultValues[widget.name] = widget.value
        }
    }

    fun changed(): Boolean {
        // The result is rebuilt on every call, and a single differing entry is enough to make it
        // true. For example, a new value "" against a default "abc" counts as a change.
        isChanged = false

        for (entry in mWidgetNew.entries) {
            LogCat.log { "WidgetInfo ${entry.key} ${entry.value} === ${mDefaultValues[entry.key]}" }
            if (entry.value != mDefaultValues[entry.key] && (entry.value != "" || mDefaultValues[entry.key] != null)) { //an empty value against a missing default counts as unchanged
                isChanged = true
            }
        }
        return isChanged
    }

    private val mListeners = ArrayList<DetailValuesChangeListener>()

    /**
     * Interface for publishing widget initialization events
     */
    interface DetailValuesChangeListener {
        fun onDetailsViewWidgetsInitialized()
    }

    /**
     * Adds a listener to be notified when the widgets are initialized
     */
    fun addListener(listener: DetailValuesChangeListener) {
        // Adding the same listener twice has no effect, so it is notified once per event.
        if (!mListeners.contains(listener))
            mListeners.add(listener)
    }

    /**
     * Remove the listener
     */
    fun removeDataChangedListener(listener: DetailValuesChangeListener) {
        if (mListeners.contains(listener))
            mListeners.remove(listener)
    }

    private fun triggerInitialized() {
        for (listener in mListeners) {
            listener.onDetailsViewWidgetsInitialized()
        }
    }

    class WidgetInfo(widgetDefinition: ItemDefinition) {
        val name: String = widgetDefinition.name
        var initialized: Boolean = false
        var currentValue: Any? = null
        /**
         * There is one binding per parent name, each starting untriggered until that parent's
         * widget reports it has finished initializing.
         */
        val bindings: List<WidgetBinding> = widgetDefinition.bindingParents.map {
            WidgetBinding(it)
        }
    }

    class WidgetBinding(val name: String) {
        var triggered: Boolean = false
    }
}
