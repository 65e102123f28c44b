/*
 * Builds a details screen from a definition file. setDefinition parses the file, creates a widget
 * for each item definition through the shared factory, registers combo widgets and value
 * listeners, and lays out the visible widgets in rows with a ConstraintSet. After that, in NEW
 * mode each bound widget's value is pushed to the widgets bound to it, reference values are
 * copied, and the combo handler is told setup is done. Any exception is reported instead of
 * thrown.
 */
package gr.dorbeno.sfa.screens.details

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintSet

import gr.dorbeno.sfa.ui.comboitemshandler.ComboElement
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.detailsview.DetailsView
import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.ItemViewFactory
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets.ComboItemWidget
import gr.dorbeno.sfa.utils.UIUtils
import gr.dorbeno.sfa.utils.errors.ErrorReporter

/**
 * DetailsView specialized for the needs of SFA
 */
class SFADetailsView : DetailsView {

    /**
     * Assigned before parsing, so it stays set even if parsing or layout later throws.
     */
    var definition: DetailsViewDefinition? = null
        private set

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * A null params list is parsed as an empty list.
     */
    @JvmOverloads
    fun setDefinition(definitionFilePath: String, params: ArrayList<PassedParamForCommand>? = null) {
        try {
            definition = DetailsViewDefinition(definitionFilePath)
            definition!!.parse(params ?: ArrayList())
            val factory = ItemViewFactory.getInstance()
            factory.setComboHandler(mComboItemsHandler)
            val constraintSet = ConstraintSet()
            for (itemDef in definition!!.itemDefinitions) {
                val widget = factory.getWidget(context, itemDef, mContextRow, this)
                if (widget != null) {
                    addWidget(widget)
                    if (widget is ComboItemWidget) {
                        mComboItemsHandler.add(widget as ComboElement)
                    }
                    widget.addOnValueChangedListener(this)
                    // Hidden items are still created and added but not shown, so the layout below
                    // skips them.
                    UIUtils.setVisibility(widget as View, !itemDef.isHidden)
                }
            }
            // Only visible widgets are laid out, in the order they were added. Neighbours are
            // taken by list index, so widgets of one row must be adjacent and rows must ascend.
            val viewsRepo = widgets.filter { it.visibility == View.VISIBLE }
            for (i in viewsRepo.indices) {
                val view = viewsRepo[i]
                val id = view.id
                val row = view.row
                // Zero width plus weight 1 makes the widgets in a row's chain share its width
                // equally.
                constraintSet.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
                constraintSet.constrainHeight(id, ConstraintSet.WRAP_CONTENT)
                constraintSet.setHorizontalWeight(id, 1f)

                // top constraints
                val topViewRepo: Int = if (row == 0) { // first row of widgets
                    ConstraintSet.PARENT_ID
                } else {
                    // Uses the first visible widget of the nearest row above that has one; if no
                    // row above has a visible widget, hangs from the parent.
                    val aboveRow = viewsRepo.lastOrNull { it.row < row }?.row
                    // For example, with rows 0, 2, 2, 5, each row-5 widget hangs from the first
                    // row-2 widget.
                    viewsRepo.firstOrNull { it.row == aboveRow }?.id ?: ConstraintSet.PARENT_ID
                }
                // Row 0 hangs from the parent's top; later rows hang from the bottom of a widget
                // in the nearest visible row above.
                constraintSet.connect(id, ConstraintSet.TOP, topViewRepo, if (topViewRepo == ConstraintSet.PARENT_ID) ConstraintSet.TOP else ConstraintSet.BOTTOM)

                // left constraints
                val viewsIncludingCurrent = viewsRepo.subList(0, i + 1)
                // This first call cannot fail, because the sublist includes the current view
                // itself.
                val sameRowViews = viewsIncludingCurrent.first { it.row == row }

                // Only the first widget of a row starts at the parent. For rows 0, 0, 1, index 1
                // links to index 0 and index 2 links to the parent.
                val leftViewId = if (sameRowViews.id == view.id) {
                    ConstraintSet.PARENT_ID
                } else viewsRepo[i - 1].id
                constraintSet.connect(id, ConstraintSet.START, leftViewId, if (leftViewId == ConstraintSet.PARENT_ID) ConstraintSet.START else ConstraintSet.END)

                // right constraints
                val rightViewId = if (i == viewsRepo.size - 1 || view.row != viewsRepo[i + 1].row) {
                    ConstraintSet.PARENT_ID
                } else viewsRepo[i + 1].id

                // Linking this end to the next widget's start, which already points back, closes
                // the row's chain. The last widget of a row or list ends at the parent.
                constraintSet.connect(id, ConstraintSet.END, rightViewId, if (rightViewId == ConstraintSet.PARENT_ID) ConstraintSet.END else ConstraintSet.START)
            }
            constraintSet.applyTo(this)
            // Bindings run before reference values are copied.
            if (definition?.mode == DetailViewMode.NEW) {
                fireInitialBindings()
            }
            setInitialReferenceValues()
            mComboItemsHandler.onAllReady()
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        }
    }

    /**
     * Tests every ordered pair of widgets, each with itself too. A widget bound to another gets
     * that widget's non-null value as text.
     */
    private fun fireInitialBindings() {
        for (currItem in widgets) {
            for (boundItem in widgets) {
                if (!currItem.isBoundToWidget(boundItem)) {
                    continue
                }
                if (boundItem.value != null) {
                    currItem.onBoundWidgetValueChanged(boundItem, boundItem.value.toString())
                }
            }
        }
    }

    /**
     * Copies, as text or null, the value of the widget getWidgetFromData finds. Widgets without a
     * match stay unchanged.
     */
    private fun setInitialReferenceValues() {
        for (currItem in widgets) {
            val referenceItem = currItem.definition.referenceValue
            if (referenceItem != null) {
                val widgetFromData = getWidgetFromData(referenceItem)
                if (widgetFromData != null) {
                    currItem.setValue(widgetFromData.value?.toString())
                }
            }
        }
    }
}
