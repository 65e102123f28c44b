/*
 * Applies a CustomViewDefinition to an Android view: size into fresh
 * ConstraintLayout.LayoutParams, text style and font, padding, color, enabled state, visibility
 * and image source. It also builds a ConstraintSet that places the view inside its
 * ConstraintLayout parent from margins, biases, absolute locations and named anchors. decorateView
 * runs sizing before the property pass, and getConstraints is a separate step whose result the
 * caller applies. Named anchors resolve by scanning CustomLayoutView children for a widget whose
 * definition id matches. getVisibilityFrom is the single visibility rule used by the view, the
 * return value and the constraint set.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator

import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputFilter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomLayoutView
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.ImageButtonWidget
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.ImageWidget
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.WidgetView
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewDefinition
import gr.dorbeno.sfa.utils.getBool
import gr.dorbeno.sfa.utils.resolveColor
import gr.dorbeno.sfa.utils.toPx
import gr.dorbeno.sfa.utils.log.LogCat
import java.util.Locale

object WidgetDecorator {
    private const val TAG = "WidgetDecorator"

    /**
     * Runs every non-size step and returns the same visibility it set on the view, so the caller
     * gets it without reading the view back.
     */
    fun applyProperties(view: View, definition: CustomViewDefinition): Int {
        applyTextStyles(view, definition)
        applyPadding(view, definition)
        applyColor(view, definition)
        applyEnabled(view, definition)
        applyVisibility(view, definition)
        applyImageSource(view, definition)
        return getVisibilityFrom(definition)
    }

    /**
     * Sizing comes first because applySize replaces layoutParams with a fresh
     * ConstraintLayout.LayoutParams, which drops any margins or constraints held in the previous
     * params.
     */
    fun decorateView(view: View, definition: CustomViewDefinition) {
        applySize(view, definition)
        applyProperties(view, definition)
    }

    /**
     * Returns null when the view has no id or its parent is not a ConstraintLayout. The work is
     * done on a copy because the bias branches rewrite anchor names, and the caller's definition
     * must not change.
     */
    fun getConstraints(parent: ViewParent?, view: View, def: CustomViewDefinition): ConstraintSet? {
        val viewId = view.id
        if (viewId == View.NO_ID || parent == null || parent !is ConstraintLayout) {
            return null
        }
        val definition = def.copy()
        val startPx = definition.marginLeft.toPx()
        val topPx = definition.marginTop.toPx()
        val endPx = definition.marginRight.toPx()
        val bottomPx = definition.marginBottom.toPx()
        val constraintSet = ConstraintSet()
        val widthVal: Int
        // Equality checks run before the range checks. For example, a width of 0.5 gives
        // MATCH_CONSTRAINT with 50% of the parent width, and a width of 120 gives 120.toPx()
        // pixels.
        when {
            definition.width == CustomViewDefinition.SIZE_MATCH_PARENT -> widthVal = ConstraintLayout.LayoutParams.MATCH_PARENT // -1: match_parent
            definition.width == CustomViewDefinition.SIZE_MATCH_CONSTRAINTS -> widthVal = ConstraintSet.MATCH_CONSTRAINT // 0: any_size
            definition.width > 0f && definition.width < 1f -> {
                widthVal = ConstraintSet.MATCH_CONSTRAINT
                constraintSet.constrainPercentWidth(viewId, definition.width)
            }
            definition.width <= CustomViewDefinition.SIZE_WRAP_CONTENT -> widthVal = ConstraintSet.WRAP_CONTENT // less than -1
            else -> widthVal = definition.width.toPx()
        }
        constraintSet.constrainWidth(viewId, widthVal)

        val heightVal: Int
        when {
            definition.height == CustomViewDefinition.SIZE_MATCH_PARENT -> heightVal = ConstraintLayout.LayoutParams.MATCH_PARENT // -1: match_parent
            definition.height == CustomViewDefinition.SIZE_MATCH_CONSTRAINTS -> heightVal = ConstraintSet.MATCH_CONSTRAINT  // 0: any_size
            definition.height > 0f && definition.height < 1f -> {
                heightVal = ConstraintSet.MATCH_CONSTRAINT
                constraintSet.constrainPercentHeight(viewId, definition.height)
            }
            definition.height <= CustomViewDefinition.SIZE_WRAP_CONTENT -> heightVal = ConstraintSet.WRAP_CONTENT // less than -1
            else -> heightVal = definition.height.toPx()
        }
        constraintSet.constrainHeight(viewId, heightVal)

        // A bias only takes effect when both sides are constrained. So a bias of 0 or more forces
        // start and end onto the parent and clears the cross anchors.
        if (definition.horizontalBias >= 0) {
            constraintSet.setHorizontalBias(viewId, definition.horizontalBias)
            definition.startToStartOf = "parent"
            definition.endToEndOf = "parent"
            definition.startToEndOf = null
            definition.endToStartOf = null
        }
        if (definition.verticalBias >= 0) {
            constraintSet.setVerticalBias(viewId, definition.verticalBias)
            definition.topToTopOf = "parent"
            definition.bottomToBottomOf = "parent"
            definition.topToBottomOf = null
            definition.bottomToTopOf = null
        }
        // locationX: -1: "relative" to parent else absolute pixels reference to parent.start
        // alignment: center, end/right, otherwise start
        if (definition.locationX <= CustomViewDefinition.LOCATION_FROM_CONSTRAINT) {
            connectViews(parent, constraintSet, viewId, definition.endToStartOf, ConstraintSet.END, ConstraintSet.START, endPx)
            connectViews(parent, constraintSet, viewId, definition.startToStartOf, ConstraintSet.START, ConstraintSet.START, startPx)
            connectViews(parent, constraintSet, viewId, definition.startToEndOf, ConstraintSet.START, ConstraintSet.END, startPx)
            connectViews(parent, constraintSet, viewId, definition.endToEndOf, ConstraintSet.END, ConstraintSet.END, endPx)
        } else {
            // With an absolute locationX, the offset is added to the margin on the anchored side.
            // For example, alignment "start" with a start margin of 8 and locationX 16 gives a
            // start margin of (8+16 in px) from the parent start, while the end side keeps only
            // its margin and has no constraint.
            when (definition.alignment) {
                "center" -> {
                    // In the "center" case both sides are tied to the parent, and the offset sits
                    // only on the start margin, so the view is centered and then pushed toward the
                    // end.
                    connectViews(parent, constraintSet, viewId, "parent", ConstraintSet.END, ConstraintSet.END, endPx)
                    connectViews(parent, constraintSet, viewId, "parent", ConstraintSet.START, ConstraintSet.START, startPx + definition.locationX.toPx())
                }
                "end", "right" -> {
                    constraintSet.setMargin(viewId, ConstraintSet.START, startPx)
                    connectViews(parent, constraintSet, viewId, "parent", ConstraintSet.END, ConstraintSet.END, endPx + definition.locationX.toPx())
                }
                else -> {
                    constraintSet.setMargin(viewId, ConstraintSet.END, endPx)
                    connectViews(parent, constraintSet, viewId, "parent", ConstraintSet.START, ConstraintSet.START, startPx + definition.locationX.toPx())
                }
            }
        }

        // A null, zero or negative weight leaves the default weight. A weight only matters when
        // the view is part of a chain.
        definition.horizontalWeight?.let {
            if (it.toFloat() > 0)
                constraintSet.setHorizontalWeight(viewId, it.toFloat())
        }
        // locationY: -1: "relative" to parent else absolute pixels reference to parent.top
        if (definition.locationY <= CustomViewDefinition.LOCATION_FROM_CONSTRAINT) {
            connectViews(parent, constraintSet, viewId, definition.bottomToTopOf, ConstraintSet.BOTTOM, ConstraintSet.TOP, bottomPx)
            connectViews(parent, constraintSet, viewId, definition.bottomToBottomOf, ConstraintSet.BOTTOM, ConstraintSet.BOTTOM, bottomPx)
            connectViews(parent, constraintSet, viewId, definition.topToBottomOf, ConstraintSet.TOP, ConstraintSet.BOTTOM, topPx)
            connectViews(parent, constraintSet, viewId, definition.topToTopOf, ConstraintSet.TOP, ConstraintSet.TOP, topPx)
        } else {
            connectViews(parent, constraintSet, viewId, "parent", ConstraintSet.TOP, ConstraintSet.TOP, topPx + definition.locationY.toPx())
            constraintSet.setMargin(viewId, ConstraintSet.BOTTOM, bottomPx)
        }

        definition.verticalWeight?.let {
            if (it.toFloat() > 0)
                constraintSet.setVerticalWeight(viewId, it.toFloat())
        }
        // Applying a ConstraintSet also sets the view's visibility, so the same rule is recorded
        // here to keep it from resetting what applyVisibility set. It reads the original def,
        // which the bias rewrites do not touch.
        constraintSet.setVisibility(viewId, getVisibilityFrom(def))

        return constraintSet
    }

    private fun connectViews(
            parent: ConstraintLayout,
            set: ConstraintSet,
            startId: Int,
            endName: String?,
            startSide: Int,
            endSide: Int,
            margin: Int = 0
    ) {
        // A null or blank anchor name leaves that side unconnected.
        if (endName.isNullOrBlank()) {
            return
        }
        // "parent" maps to PARENT_ID. Any other name is looked up among the siblings, and a lookup
        // result of -1 skips the connection. When the parent is not a CustomLayoutView, the lookup
        // returns 0, which equals PARENT_ID, so every named anchor then attaches to the parent.
        val endId = if (endName == "parent") ConstraintSet.PARENT_ID else parent.findViewIdByName(endName)
        if (endId != -1)
            set.connect(startId, startSide, endId, endSide, margin)
    }


    private fun applyVisibility(view: View, def: CustomViewDefinition) {
        view.visibility = getVisibilityFrom(def)
    }

    private fun getVisibilityFrom(def: CustomViewDefinition): Int {
        // A non-blank visibility string takes precedence and is matched case-sensitively, so any
        // value other than "visible" or "invisible", such as "Visible", gives GONE. Without it, a
        // null or blank visible flag means VISIBLE, and otherwise getBool decides between VISIBLE
        // and GONE.
        return if (def.visibility.isNullOrBlank()) {
            if (def.visible.isNullOrBlank() || def.visible.getBool()) View.VISIBLE else View.GONE
        } else {
            when (def.visibility) {
                "visible" -> View.VISIBLE
                "invisible" -> View.INVISIBLE
                else -> View.GONE
            }
        }
    }

    private fun applyImageSource(view: View, def: CustomViewDefinition) {
        // Only ImageButtonWidget gets source, scaling and tint here. The tint receives def.color
        // as is, including "@"-prefixed values that applyColor skips.
        if (view is ImageButtonWidget) {
            view.setImageSource(def.imageSource)
            view.setImageScaling(def.imageScaling)
            view.setImageTint(def.color)
        }
    }

    private fun applyEnabled(view: View, def: CustomViewDefinition) {
        // A null or blank value re-enables the view, so a reused view never keeps an earlier
        // disabled state.
        if (def.enabled.isNullOrBlank()) {
            view.isEnabled = true
        } else {
            view.isEnabled = def.enabled.getBool()
        }
    }

    /**
     * This mapping matches the one in getConstraints and must change with it. A fractional size
     * only becomes MATCH_CONSTRAINT here, and the actual percentage comes from the ConstraintSet
     * built by getConstraints.
     */
    private fun applySize(view: View, def: CustomViewDefinition) {
        val widthVal: Int = when {
            def.width == CustomViewDefinition.SIZE_MATCH_PARENT -> ConstraintLayout.LayoutParams.MATCH_PARENT // -1: match_parent
            def.width == CustomViewDefinition.SIZE_MATCH_CONSTRAINTS -> ConstraintLayout.LayoutParams.MATCH_CONSTRAINT // 0: any_size
            def.width > 0f && def.width < 1f -> ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            def.width <= CustomViewDefinition.SIZE_WRAP_CONTENT -> ConstraintLayout.LayoutParams.WRAP_CONTENT // less than -1
            else -> def.width.toPx()
        }
        val heightVal: Int = when {
            def.height == CustomViewDefinition.SIZE_MATCH_PARENT -> ConstraintLayout.LayoutParams.MATCH_PARENT // -1: match_parent
            def.height == CustomViewDefinition.SIZE_MATCH_CONSTRAINTS -> ConstraintLayout.LayoutParams.MATCH_CONSTRAINT  // 0: any_size
            def.height > 0f && def.height < 1f -> ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            def.height <= CustomViewDefinition.SIZE_WRAP_CONTENT -> ConstraintLayout.LayoutParams.WRAP_CONTENT // less than -1
            else -> def.height.toPx()
        }
        view.layoutParams = ConstraintLayout.LayoutParams(widthVal, heightVal)
    }

    private fun applyTextStyles(view: View, def: CustomViewDefinition) {
        if (view is TextView) {
            // A null or unknown gravity falls back to START.
            view.gravity = when (def.gravity) {
                "start", "left" -> Gravity.START
                "center" -> Gravity.CENTER
                "end", "right" -> Gravity.END
                else -> Gravity.START
            }

            if (def.maxLines > 0)
                view.maxLines = def.maxLines
            // End ellipsizing is set every time, while the line limit changes only for positive
            // maxLines.
            view.ellipsize = TextUtils.TruncateAt.END
            if (def.maxLength > 0)
                // A positive maxLength replaces all existing input filters with a single
                // LengthFilter.
                view.filters = arrayOf(InputFilter.LengthFilter(def.maxLength))

            // Style names are compared in lowercase with a fixed locale. Each name adds or clears
            // one paint flag and leaves the other flags untouched.
            when (def.style?.lowercase(Locale.ENGLISH)) {
                "underline" -> {
                    // This adds the flag, so any other paint flags are kept.
                    view.paintFlags = view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                }
                "strikethrough" -> {
                    view.paintFlags = view.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                "no_strikethrough" -> {
                    view.paintFlags = view.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                }
                else -> {
                }
            }

            try {
                // The key is "family-weight", defaulting to "inter" and "regular", and it is
                // matched case-sensitively. For example, a null family with weight "bold" gives
                // "inter-bold", a bold Inter, while "sans-serif" with no weight gives
                // "sans-serif-regular". Any unmatched key falls back to regular Inter.
                view.typeface = when ("${def.fontFamily ?: "inter"}-${def.fontWeight ?: "regular"}") {
                    "inter-thin" -> {
                        ResourcesCompat.getFont(view.context, R.font.inter_thin)
                    }
                    "inter-light" -> {
                        ResourcesCompat.getFont(view.context, R.font.inter_light)
                    }
                    "inter-bold" -> {
                        Typeface.create(ResourcesCompat.getFont(view.context, R.font.inter), Typeface.BOLD)
                    }
                    "sans-serif-bold" -> {
                        Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                    }
                    "sans-serif-bold-italic", "sans-serif-italic-bold" -> {
                        Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC)
                    }
                    "sans-serif-italic" -> {
                        Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC)
                    }
                    "sans-serif-regular" -> {
                        Typeface.SANS_SERIF
                    }
                    else -> {
                        ResourcesCompat.getFont(view.context, R.font.inter)
                    }
                }
            } catch (e: Exception) {
                // On failure, the typeface already on the view stays as it is and only a log entry
                // is written.
                LogCat.log { "Error during applying test and font family \r\n ${def.fontFamily} \r\n ${def.fontWeight} : $e " }
            }

            try {
                // The size is treated as scaled pixels, so it follows the user's font-scale
                // setting.
                def.fontSize?.let { view.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat()) }
            } catch (e: Exception) {
                LogCat.log { "Error during applying font size \r\n ${def.fontSize} : $e" }
            }
        }
    }

    private fun applyPadding(view: View, def: CustomViewDefinition) {
        // Padding values are passed straight through as pixels, unlike margins and sizes, which go
        // through toPx().
        view.setPadding(def.paddingLeft, def.paddingTop, def.paddingRight, def.paddingBottom)
    }

    private fun applyColor(view: View, def: CustomViewDefinition) {
        def.color?.let {
            // A value starting with "@" is skipped entirely here. When resolveColor returns null,
            // nothing is changed either.
            if (it.startsWith("@"))
                return
            try {
                val colorInt = view.context.resolveColor(it) ?: return
                // A TextView gets the resolved color as its text color. Other ImageView types are
                // tinted only when they are ImageWidget, and adjustViewBounds is set only once a
                // color has resolved.
                if (view is TextView) {
                    view.setTextColor(colorInt)
                } else if (view is ImageView) {
                    (view as? ImageWidget)?.updateTint(colorInt)
                    if (def.adjust)
                        view.adjustViewBounds = true
                }
            } catch (e: Exception) {
                LogCat.log { "Error during applying color \r\n ${def.color} : $e" }
            }
        }
    }

    // Returns 0 (the parent id) when this is not a CustomLayoutView, -1 when no child matches
    private fun ViewGroup.findViewIdByName(name: String): Int {
        if (this !is CustomLayoutView)
            return 0
        // Children are scanned in order and those that are not WidgetView are skipped. When two
        // widgets share a definition id, the first one wins.
        for (i in 0 until this.childCount) {
            val child = this.getChildAt(i) as? WidgetView
            if (child != null) {
                if (name == child.parentWidget.definition.id)
                    return (child as View).id
            }
        }

        return -1
    }
}
