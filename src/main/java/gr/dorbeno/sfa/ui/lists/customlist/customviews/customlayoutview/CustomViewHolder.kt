/*
 * Binds one CursorRow to a CustomLayoutView that is built from per-widget CustomViewDefinition
 * objects. update first tints the row from a layout-level variable. For each LayoutWidget it then
 * resets the definition and rewrites its "@variable", "{{binding}}" and "#expression#" fields with
 * values for this row. WidgetDecorator re-applies the properties, and the visibility it returns
 * goes into a ConstraintSet that is applied once at the end. The widget's value is set after its
 * properties. Drag callbacks from the item touch helper and the fast-input target search are
 * passed on to listeners registered through the setters.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.keyboard.FastInputDetails
import gr.dorbeno.sfa.ui.keyboard.KeyboardTarget
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.WidgetDecorator
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewDefinition
import gr.dorbeno.sfa.ui.lists.customlist.draghelper.ItemTouchHelperViewHolder
import gr.dorbeno.sfa.utils.binToBool
import gr.dorbeno.sfa.utils.eqToNotBool
import gr.dorbeno.sfa.utils.getBool
import gr.dorbeno.sfa.utils.isNullOrBlank
import gr.dorbeno.sfa.utils.isTrue
import gr.dorbeno.sfa.utils.toExpression
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.resolveColor
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.log.LogCat
import org.apache.commons.lang3.BooleanUtils

/**
 * Implements ItemTouchHelperViewHolder, so the drag helper calls onItemSelected and onItemClear on
 * this holder directly.
 */
class CustomViewHolder : RecyclerView.ViewHolder, ItemTouchHelperViewHolder {
    /**
     * Set from outside; when it is null, the fast-input widget is still highlighted but nobody is
     * told about it.
     */
    private var mKeyboardTargetFoundListener: KeyboardTargetFoundListener? = null
    private var mDragFinishedListener: DragFinishedListener? = null
    /**
     * Stays null for the placeholder holder built by empty().
     */
    var view: CustomLayoutView? = null
    val layoutView: CustomLayoutView?
        get() = view
    /**
     * Holds its own list of the widget references, filled once in the constructor; it is null for
     * the placeholder, and update then loops over an empty list.
     */
    private var mViews: ArrayList<LayoutWidget>? = null

    /**
     * The widgets are copied when the holder is built, so widgets added to the view later are
     * never bound.
     */
    constructor(view: CustomLayoutView) : super(view) {
        this.view = view
        mViews = ArrayList()
        mViews!!.addAll(view.widgets)
    }

    // placeholder holder without a custom layout
    private constructor(placeholder: View) : super(placeholder)

    @JvmOverloads
    fun update(dataRow: CursorRow, fastInputDetails: FastInputDetails? = null) {

        applyBackColor(dataRow)
        // readFallback loads the current constraints of the layout's children, so applyTo at the
        // end changes only the visibilities set in the loop and leaves the rest of the layout as
        // it was.
        val set = ConstraintSet()
        set.readFallback(view)
        for (layoutWidget in mViews ?: ArrayList()) {
            // Runs before applyVariableProperties because that method overwrites the definition's
            // fields in place with this row's values.
            layoutWidget.resetDefinition()
            val visibility = applyVariableProperties(layoutWidget, dataRow)
            // -1 means no property changed for this row; any other value is the visibility
            // returned by WidgetDecorator.applyProperties.
            if (visibility != -1) {
                set.setVisibility(layoutWidget.view.id, visibility)
            }
            val mainData = DataBindingResolver.resolve(layoutWidget.definition.data, RowColumnBrowser(dataRow))
            val emptyData = DataBindingResolver.resolve(layoutWidget.definition.emptyData, RowColumnBrowser(dataRow))
            // The emptyData binding is used only when the main binding resolves to blank and the
            // fallback does not; if both are blank, mainData is kept.
            val data = if (mainData.isNullOrBlank() && !emptyData.isNullOrBlank()) emptyData else mainData
            // Stores the row on the widget before setValue, so the widget can use the whole row
            // and not only the resolved text.
            layoutWidget.keepData(dataRow)

            layoutWidget.setValue(data)
            checkShowFastInputIndication(fastInputDetails, layoutWidget)
        }
        // Skips applyTo when the set has no ids, for example when the layout has no child views.
        if (set.knownIds.isNotEmpty()) {
            set.applyTo(view)
        }
    }


    /**
     * Only the widget whose definition id equals fastInputDetails.element gets the highlight
     * drawable and is reported as the keyboard target. Every other widget is set to transparent,
     * which also removes a highlight left from an earlier row on a recycled holder.
     */
    private fun checkShowFastInputIndication(fastInputDetails: FastInputDetails?, layoutWidget: LayoutWidget) {
        if (fastInputDetails != null && layoutWidget.definition.id == fastInputDetails.element) {
            layoutWidget.view.background = ContextCompat.getDrawable(layoutWidget.view.context, R.drawable.fast_input_background)
            mKeyboardTargetFoundListener?.onKeyboardTargetFound(layoutWidget)
        } else {
            layoutWidget.view.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    private fun applyBackColor(dataRow: CursorRow) {
        view?.let { customLayoutView ->
            customLayoutView.mLayout?.let { layout ->
                if (layout.back != null && layout.back.startsWith("@")) {
                    val resolved = layout.variableResolver.resolve(layout.back.substring(1), dataRow)
                    resolved?.run {
                        try {
                            itemView.setBackgroundColor(itemView.context.resolveColor(resolved)!!)
                        } catch (e: Exception) {
                            LogCat.log(CustomViewHolderApplyBackColorClosure(dataRow))
                        }

                    }
                }
            }

        }
    }

    private fun applyVariableProperties(layoutView: LayoutWidget, dataRow: CursorRow): Int {
        var refresh = false
        val definition = layoutView.definition
        if (definition.data != null && definition.data.startsWith("@")) {
            val resolved = definition.variableResolver.resolve(definition.data.substring(1), dataRow)
            if (resolved != null) {
                definition.data = resolved
                refresh = true
            }
        }
        if (definition.color != null && definition.color.startsWith("@")) {
            val resolved = definition.variableResolver.resolve(definition.color.substring(1), dataRow)
            if (resolved != null) {
                definition.color = resolved
                refresh = true
            }
        } else if (definition.color != null && definition.color.startsWith("{{")) {

            val resolved = DataBindingResolver.resolve(definition.color, RowColumnBrowser(dataRow))
            if (resolved != null) {
                definition.color = resolved
                refresh = true
            }
        }
        if (definition.imageSource != null && definition.imageSource.startsWith("@")) {
            val resolved = definition.variableResolver.resolve(definition.imageSource.substring(1), dataRow)
            if (resolved != null) {
                definition.imageSource = resolved
                refresh = true
            }
        }
        if (definition.style != null && definition.style.startsWith("@")) {
            val resolved = definition.variableResolver.resolve(definition.style.substring(1), dataRow)
            if (resolved != null) {
                definition.style = resolved
                refresh = true
            }
        } else if (definition.style != null && definition.style.startsWith("{{")) {
            val resolved = DataBindingResolver.resolve(definition.style, RowColumnBrowser(dataRow))
            if (resolved != null) {
                definition.style = resolved
                refresh = true
            }
        }
        if (definition.gravity != null && definition.gravity.startsWith("@")) {
            val resolved = definition.variableResolver.resolve(definition.gravity.substring(1), dataRow)
            if (resolved != null) {
                definition.gravity = resolved
                refresh = true
            }
        }
        if (definition.fontFamily != null && definition.fontFamily.startsWith("@")) {
            val resolved = definition.variableResolver.resolve(definition.fontFamily.substring(1), dataRow)
            if (resolved != null) {
                definition.fontFamily = resolved
                refresh = true
            }
        }
        if (definition.fontWeight != null && definition.fontWeight.startsWith("@")) {
            val resolved = definition.variableResolver.resolve(definition.fontWeight.substring(1), dataRow)
            if (resolved != null) {
                definition.fontWeight = resolved
                refresh = true
            }
        } else if (definition.fontWeight != null && definition.fontWeight.startsWith("{{")) {
            val resolved = DataBindingResolver.resolve(definition.fontWeight, RowColumnBrowser(dataRow))
            if (resolved != null) {
                definition.fontWeight = resolved
                refresh = true
            }
        }
        if (definition.link != null && definition.link.startsWith("@")) {
            val resolved = definition.variableResolver.resolve(definition.link.substring(1), dataRow)
            if (resolved != null) {
                definition.link = resolved
                refresh = true
            }
        }
        if (definition.visibility != null && definition.visibility.startsWith("@")) {
            val resolved = definition.variableResolver.resolve(definition.visibility.substring(1), dataRow)
            if (resolved != null) {
                definition.visibility = resolved
                refresh = true
            }
        }
        // "@!name" resolves "name" and negates it with getBool().not(). The negation runs even
        // when the result is null, so a negated visible always ends up as the text "true" or
        // "false" and always counts as a change.
        if (definition.visible != null && definition.visible.startsWith("@")) {
            val variable = definition.visible.substring(1)
            val (exp, not) = if (variable.startsWith("!")) variable.substring(1) to true else variable to false
            var resolved = definition.variableResolver.resolve(exp, dataRow)
            if (not) resolved = resolved.getBool().not().toString()
            if (resolved != null) {
                definition.visible = resolved
                refresh = true
            }
        } else if (definition.visible != null && definition.visible.startsWith("#") && definition.visible.endsWith("#")) {

            val resolved = resolveBoolExpression(definition.visible, dataRow, definition, true.toString()).isTrue().toString()

            definition.visible = resolved
            // A false expression gives "invisible", not "gone", so the widget still takes its
            // space in the constraints.
            definition.visibility = if (BooleanUtils.toBoolean(resolved)) "visible" else "invisible"
            refresh = true

        }

        // Resolved only when the text holds a binding or a variable. Pipe-separated lists are
        // resolved part by part: a binding part that comes out blank is dropped, a variable part
        // that comes out null or blank becomes "unresolved", and a part that holds neither marker
        // is dropped. Example: "{{code}}|@cust|x", with code giving "A1" and cust unresolved,
        // becomes "A1|unresolved".
        if (definition.param1 != null && (definition.param1.contains("{{") || definition.param1.contains("@"))) {

            if (definition.param1.contains("|")) {
                val parts = definition.param1.split("|")
                val newParts = arrayListOf<String>()
                for (part in parts) {
                    if (part.trim().contains("{{")) {

                        val resolved = DataBindingResolver.resolve(part.trim(), RowColumnBrowser(dataRow), "unresolved")
                        if (resolved != null && resolved.isNotBlank()) newParts.add(resolved)


                    } else if (part.trim().contains("@")) {
                        // The variable part is passed with its "@" still on it, unlike the
                        // single-field cases above, which strip it with substring(1).
                        val resolved = definition.variableResolver.resolve(part.trim(), dataRow)
                        if (resolved != null && resolved.isNotBlank()) newParts.add(resolved) else newParts.add("unresolved")


                    }
                }
                definition.param1 = newParts.joinToString("|")
            } else if (definition.param1.startsWith("{{")) {
                definition.param1 = DataBindingResolver.resolve(definition.param1, RowColumnBrowser(dataRow), null)
            } else if (definition.param1.startsWith("@")) {
                definition.param1 = definition.variableResolver.resolve(definition.param1, dataRow) ?: definition.param1
            }

            // Counts as a change only when no "{{" or "@" is left after resolving.
            if (!definition.param1.contains("{{") && !definition.param1.contains("@"))  refresh = true


        }
        // Same rules as param1: a pipe list is resolved part by part, and the change counts only
        // once no markers remain.
        if (definition.param2 != null && (definition.param2.contains("{{") || definition.param2.contains("@"))) {

            if (definition.param2.contains("|")) {
                val parts = definition.param2.split("|")
                val newParts = arrayListOf<String>()
                for (part in parts) {
                    if (part.trim().contains("{{")) {

                        val resolved = DataBindingResolver.resolve(part.trim(), RowColumnBrowser(dataRow), "unresolved")
                        if (resolved != null && resolved.isNotBlank()) newParts.add(resolved)


                    } else if (part.trim().contains("@")) {
                        val resolved = definition.variableResolver.resolve(part.trim(), dataRow)
                        if (resolved != null && resolved.isNotBlank()) newParts.add(resolved) else newParts.add("unresolved")


                    }

                }
                definition.param2 = newParts.joinToString("|")
            } else if (definition.param2.startsWith("{{")) {
                definition.param2 = DataBindingResolver.resolve(definition.param2, RowColumnBrowser(dataRow), null)
            } else if (definition.param2.startsWith("@")) {
                definition.param2 = definition.variableResolver.resolve(definition.param2, dataRow) ?: definition.param2

            }

            if (!definition.param2.contains("{{") && !definition.param2.contains("@"))  refresh = true


        }
        // Same rules as param1 and param2.
        if (definition.param3 != null && (definition.param3.contains("{{") || definition.param3.contains("@"))) {

            if (definition.param3.contains("|")) {
                val parts = definition.param3.split("|")
                val newParts = arrayListOf<String>()
                for (part in parts) {
                    if (part.trim().contains("{{")) {

                        val resolved = DataBindingResolver.resolve(part.trim(), RowColumnBrowser(dataRow), "unresolved")
                        if (resolved != null && resolved.isNotBlank()) newParts.add(resolved)


                    } else if (part.trim().contains("@")) {
                        val resolved = definition.variableResolver.resolve(part.trim(), dataRow)
                        if (resolved != null && resolved.isNotBlank()) newParts.add(resolved) else newParts.add("unresolved")


                    }

                }
                definition.param3 = newParts.joinToString("|")
            } else if (definition.param3.startsWith("{{")) {
                definition.param3 = DataBindingResolver.resolve(definition.param3, RowColumnBrowser(dataRow), null)
            } else if (definition.param3.startsWith("@")) {
                definition.param3 = definition.variableResolver.resolve(definition.param3, dataRow) ?: definition.param3

            }

            if (!definition.param3.contains("{{") && !definition.param3.contains("@")) refresh = true

        }

        // Same "@name" and "@!name" handling as visible, except that the negation is skipped when
        // the variable resolves to null, so an unresolved enabled stays as written.
        if (definition.enabled != null && definition.enabled.startsWith("@")) {
            val variable = definition.enabled.substring(1)
            val (exp, not) = if (variable.startsWith("!")) variable.substring(1) to true else variable to false
            var resolved = definition.variableResolver.resolve(exp, dataRow)
            if (not && resolved != null) resolved = resolved.getBool().not().toString()
            if (resolved != null) {
                definition.enabled = resolved
                refresh = true
            }
        } else if (definition.enabled != null && definition.enabled.startsWith("#") && definition.enabled.endsWith("#")) {
            val resolved = resolveBoolExpression(definition.enabled, dataRow, definition, true.toString())

            definition.enabled = resolved

            refresh = true

        }

        // varFormat binds to a number of decimal places, which is turned into a number pattern: 2
        // gives "0.00", and 0 or a negative number gives "0". A result that is not an integer
        // throws in toInt(), is logged, and leaves format unchanged.
        if (definition.varFormat != null) {
            try {
                val resolved = DataBindingResolver.resolve(definition.varFormat, RowColumnBrowser(dataRow))
                if (resolved != null) {
                    val precision = resolved.toInt()
                    val format = StringBuilder("0")
                    if (precision > 0) {
                        format.append(".")
                        repeat(precision) {
                            format.append("0")
                        }
                    }
                    definition.format = format.toString()
                    refresh = true
                }


            } catch (e: Exception) {
                LogCat.log(CustomViewHolderApplyVariablePropertiesClosure5(layoutView, dataRow, e))
            }
        }
        // The decorator's return value is what update passes to ConstraintSet.setVisibility.
        return if (refresh) {
            WidgetDecorator.applyProperties(layoutView.view, definition)
        } else -1
    }

    /**
     * Turns a "#...#" boolean text into "true" or "false". A null exp returns defVal, a plain
     * true/false literal is lowercased, and a negated literal is flipped through eqToNotBool.
     */
    private fun resolveBoolExpression(exp: String?, data: CursorRow, def: CustomViewDefinition, defVal: String): String? {
        if (exp == null) return defVal
        if (exp.equals("true", true) || exp.equals("false", true)) return exp.toLower()
        if (exp.equals("!true", true) || exp.equals("!false", true)) return exp.eqToNotBool()
        var result: String?
        var expression: String = exp
        // fast path: a single negated variable (!@ or @!) without spaces
        if (exp.replace("#", "").startsWith("!@") || exp.replace("#", "").startsWith("@!")) {
            // The shortcut applies only to a single token. With "#!@open#", "open" is resolved,
            // prefixed with "!", and flipped through eqToNotBool.
            if (exp.replace("#", "").trim().contains(" ").not()) {
                val resolved = def.variableResolver.resolve(exp.replace("#", "").substring(2), data)
                return ("!" + resolved.toString()).eqToNotBool()
            }
        }
        if (exp.contains("@")) {

            // The "#" marks are removed and a space is put between "(" and "@", so that "(@a"
            // splits into its own token.
            val params = exp.replace("#", "").replace("(@", "( @").split(" ").toMutableList()
            // filter
            params.removeAll(CustomViewHolderResolveBoolExpressionClosure)
            for (param in params) {
                // Brackets are stripped from each remaining token and its first character is
                // dropped before lookup. Each token must resolve: a null result ends the call with
                // an exception from the non-null assertion.
                var resolved = def.variableResolver?.resolve(param.replace(")", "").replace("(", "").substring(1), data)
                // The replacement ignores case and is made in the original text, so the "#" marks
                // are still there when it reaches toExpression.
                expression = expression.replace(param.replace(")", "").replace("(", ""), resolved!!, true)
            }
            // This branch does not fall back to defVal, so an evaluation that returns null gives
            // null.
            result = DataBindingResolver.resolve(expression.toExpression(), RowColumnBrowser(data))?.binToBool()
        } else {
            result = DataBindingResolver.resolve(exp.toExpression(), RowColumnBrowser(data))?.binToBool() ?: defVal
        }

        return result
    }

    /**
     * Gives the row a fixed light red background while it is being dragged.
     */
    override fun onItemSelected() {
        itemView.setBackgroundColor(Color.rgb(239, 154, 154))
    }

    /**
     * Called by the drag helper when the gesture ends; this holder only passes it on to the
     * listener.
     */
    override fun onItemClear() {
        if (mDragFinishedListener != null) {
            mDragFinishedListener!!.onDragFinished()
        }
    }

    fun setDragFinishedListener(dragFinishedListener: DragFinishedListener?) {
        mDragFinishedListener = dragFinishedListener
    }

    fun setKeyboardTargetFoundListener(keyboardTargetFoundListener: KeyboardTargetFoundListener?) {
        mKeyboardTargetFoundListener = keyboardTargetFoundListener
    }

    /**
     * Implemented by whoever owns the list, to react when a drag has finished.
     */
    interface DragFinishedListener {
        fun onDragFinished()
    }

    /**
     * Receives the widget that matched the fast-input element on the row that was just bound.
     */
    interface KeyboardTargetFoundListener {
        fun onKeyboardTargetFound(keyboardTarget: KeyboardTarget?)
    }

    companion object {
        private const val TAG = "CustomViewHolder"
        @JvmStatic
        fun empty(context: Context): CustomViewHolder {
            return CustomViewHolder(TextView(context))
        }
    }
}
