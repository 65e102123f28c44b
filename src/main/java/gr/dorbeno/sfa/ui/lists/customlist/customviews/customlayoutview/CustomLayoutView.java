/*
 * Builds one list row as a ConstraintLayout from a layout definition: the constructor sets the
 * theme's selectable item background, applies back colour, default text colour, padding, corner
 * radius and elevation, then creates a widget per view definition and applies their combined
 * constraints. Created widgets are kept in mWidgets so that setLayout or setDefaultLayout can
 * remove them, run the same styling steps for another definition from the shared group, and build
 * new ones. Widget commands pass through an inner wrapper that allowCommands can switch off, and
 * that wrapper is handed to the widgets again after every rebuild.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.WidgetDecorator;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.WidgetFactory;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.CommandListener;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomLayoutGroupDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver;
import gr.dorbeno.sfa.utils.ContextExtKt;
import gr.dorbeno.sfa.utils.NumberExtKt;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.caching.Cacher;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

import java.util.ArrayList;

public class CustomLayoutView extends ConstraintLayout {

    /**
     * Definition currently shown; changeLayout replaces it.
     */
    public CustomLayoutDefinition mLayout;

    /**
     * Passed unchanged to every widget created in createSubViews.
     */
    private Cacher mCacher;

    /**
     * Only widgets that produced a view are kept, in definition order, so indexes here may not
     * line up with mLayout.views.
     */
    ArrayList<LayoutWidget> mWidgets = new ArrayList<>();

    /**
     * Group that setLayout and setDefaultLayout choose replacement definitions from.
     */
    private CustomLayoutGroupDefinition mAllLayouts;

    public CustomLayoutView(Context context,
                            CustomLayoutDefinition inputDefinition,
                            CustomLayoutGroupDefinition allLayouts,
                            Cacher cacher) {
        super(context);

        mAllLayouts = allLayouts;
        mLayout = inputDefinition;
        mCacher = cacher;

        // Reads the theme's selectableItemBackground drawable for pressed feedback; the TypedArray
        // must be recycled once read.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        Drawable selectableBackground = a.getDrawable(0);
        a.recycle();

        // From API 23 the drawable goes on the foreground so a colour from applyBackColor does not
        // replace it; on older versions it becomes the background, and a colour set by
        // applyBackColor then overwrites it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setForeground(selectableBackground);
        } else {
            setBackground(selectableBackground);
        }

        setClickable(true);

        // applyTextColor writes into the widget definitions, so it has to run before
        // createSubViews builds widgets from them.
        applyBackColor(mLayout);
        applyTextColor(mLayout);

        applyPadding(mLayout);

        applyCornerRadius(mLayout);
        applyElevation(mLayout);

        setClipChildren(true);
        setClipToPadding(true);

        // A failure while building widgets is reported and swallowed, leaving a partly built row
        // instead of a crash.
        try {
            createSubViews();
        } catch (Exception e) {
            ErrorReporter.reportError(e);
        }

        // Width always matches the parent; height matches it only when expand_height is set,
        // otherwise it wraps the content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                           inputDefinition.expand_height ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT);

        setLayoutParams(params);
    }


    /**
     * Only literal colour values are applied: values starting with "@" are skipped and resolve
     * failures are ignored, so the existing background stays in both cases.
     */
    private void applyBackColor(final CustomLayoutDefinition inputDefinition) {
        if (inputDefinition.back != null && !inputDefinition.back.startsWith("@")) {
            try {
                setBackgroundColor(ContextExtKt.resolveColor(getContext(), inputDefinition.back));
            } catch (Exception e) { /* ignore */ }
        }
    }


    /**
     * The layout's text colour is a default: it is copied into the color of every label, textbox,
     * customfonttextbox, button or image definition whose own color is blank. It writes into the
     * definition objects themselves, not copies.
     */
    private void applyTextColor(final CustomLayoutDefinition inputDefinition) {
        if (StringExtKt.isNullOrBlank(inputDefinition.text)) {
            return;
        }
        for (CustomViewDefinition widgetData : inputDefinition.views) {
            String widgetType = widgetData.type.toLowerCase();

            // Wrapping the type in pipes forces an exact match: "label" becomes "|label|" and is
            // found, while "lab" becomes "|lab|" and is not.
            if (StringExtKt.isNullOrBlank(widgetData.color) && "|label|textbox|customfonttextbox|button|image|".contains("|" + widgetType + "|")) {
                widgetData.color = inputDefinition.text;
            }
        }
    }


    /**
     * A null side counts as 0; each value goes through NumberExtKt.toPx before setPadding.
     */
    private void applyPadding(final CustomLayoutDefinition inputDefinition) {
        float left = inputDefinition.paddingStart == null ? 0.0F : inputDefinition.paddingStart.floatValue();
        float top = inputDefinition.paddingTop == null ? 0.0F : inputDefinition.paddingTop.floatValue();
        float right = inputDefinition.paddingEnd == null ? 0.0F : inputDefinition.paddingEnd.floatValue();
        float bottom = inputDefinition.paddingBottom == null ? 0.0F : inputDefinition.paddingBottom.floatValue();

        setPadding(NumberExtKt.toPx(left), NumberExtKt.toPx(top), NumberExtKt.toPx(right), NumberExtKt.toPx(bottom));
    }


    /**
     * Clips the row and its children to a rounded rectangle whose radius comes from the definition
     * captured by this provider; a later call installs a new provider with the new definition.
     */
    private void applyCornerRadius(final CustomLayoutDefinition inputDefinition) {
        setClipToOutline(true);

        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Uses the view's size at the moment the outline is asked for, not at install
                // time.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), inputDefinition.radius);
            }
        });

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View view,
                                       final int left,
                                       final int top,
                                       final int right,
                                       final int bottom,
                                       final int oldLeft,
                                       final int oldTop,
                                       final int oldRight,
                                       final int oldBottom) {

                // Asks for the outline again after every layout pass so the rounded rectangle
                // follows the current bounds.
                view.invalidateOutline();
            }
        });
    }


    private void applyElevation(final CustomLayoutDefinition inputDefinition) {
        setElevation(inputDefinition.elevation);
    }


    /**
     * Creates all subviews for this layout.
     */
    private void createSubViews() {

        // Every widget is added as a child first; constraints are gathered in a second loop, after
        // the child list is complete.
        for (CustomViewDefinition widgetData : mLayout.views) {
            LayoutWidget layoutWidget = WidgetFactory.createWidget(getContext(), widgetData);

            // A null widget or one without a view is skipped silently.
            if (layoutWidget != null && layoutWidget.getView() != null) {
                layoutWidget.setCacher(mCacher);
                mWidgets.add(layoutWidget);
                addView(layoutWidget.getView());
            }
        }

        // Each widget's set is merged into one with readFallback, which only copies views not
        // already present, so for a view described twice the earlier widget's constraints win; the
        // merged set is applied once at the end.
        ConstraintSet constraintSet = new ConstraintSet();

        for (LayoutWidget layoutWidget : mWidgets) {
            final ConstraintSet constraints = WidgetDecorator.INSTANCE
                    .getConstraints(this, layoutWidget.getView(), layoutWidget.getDefinition());
            if (constraints != null) {
                constraintSet.readFallback(constraints);
            }
        }

        constraintSet.applyTo(this);
    }


    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<LayoutWidget> getWidgets() {
        return mWidgets;
    }


    /**
     * Stays null until setCommandListener; changeLayout then passes null and rebuilt widgets get
     * no listener.
     */
    private MyCommandListener mCommandListener;

    /**
     * The new wrapper starts with the current allowCommands state, so a listener set after
     * allowCommands(false) starts disabled.
     */
    public void setCommandListener(CommandListener commandListener) {
        mCommandListener = new MyCommandListener(commandListener);
        mCommandListener.setEnabled(allowCommands);
        passListenerToWidgets(mCommandListener);
    }


    private void passListenerToWidgets(CommandListener commandListener) {

        if (commandListener == null) {
            return;
        }

        for (LayoutWidget layoutWidget : mWidgets) {
            layoutWidget.setOnCommandListener(commandListener);
        }
    }


    public void updateData(final CursorRow rowData) {
        new CustomViewHolder(this).update(rowData);
    }


    /**
     * An empty name or one not found in the group falls back to the default layout; unlike
     * CustomLayoutViewLoader.createView, a missing name is not reported.
     */
    public void setLayout(final String layoutName) {

        CustomLayoutDefinition layout = null;

        if (TextUtils.isEmpty(layoutName)) {
            layout = mAllLayouts.getDefaultLayout();
        } else {
            int layoutIndex = mAllLayouts.getLayoutIndex(layoutName);

            if (layoutIndex == -1) {
                layout = mAllLayouts.getDefaultLayout();
            } else {
                layout = mAllLayouts.getLayoutAt(layoutIndex);
            }
        }

        changeLayout(layout);
    }


    /**
     * Kept apart from the wrapper so a wrapper created later by setCommandListener picks up the
     * state.
     */
    private boolean allowCommands = true;

    /**
     * The wrapper instance survives layout changes, so the flag set here keeps applying after a
     * rebuild.
     */
    public void allowCommands(final boolean allow) {
        MyCommandListener listener = mCommandListener;
        allowCommands = allow;

        if (listener != null) {
            listener.setEnabled(allow);
        }
    }


    /**
     * Removes only the widget views; the list is emptied so the next createSubViews starts fresh.
     */
    private void clearWidgets() {
        for (LayoutWidget widget : mWidgets) {
            removeView(widget.getView());
        }
        mWidgets.clear();
    }


    public void setDefaultLayout() {
        changeLayout(mAllLayouts.getDefaultLayout());
    }


    /**
     * Repeats the constructor's styling and widget steps, but the foreground, clickability, clip
     * flags and layout params set there are kept, and an exception from createSubViews is not
     * caught here. A back colour from the previous layout stays if the new one sets none.
     */
    private void changeLayout(final CustomLayoutDefinition layout) {
        mLayout = layout;
        clearWidgets();

        applyBackColor(mLayout);
        applyTextColor(mLayout);
        applyPadding(mLayout);
        applyCornerRadius(mLayout);
        applyElevation(mLayout);

        createSubViews();

        passListenerToWidgets(mCommandListener);
    }

    /**
     * Gate in front of the caller's listener; commands are dropped while disabled or when no
     * listener was given.
     */
    private class MyCommandListener implements CommandListener {

        private final CommandListener listener;
        private boolean enabled = true;


        MyCommandListener(final CommandListener listener) {
            this.listener = listener;
        }


        @Override
        public void onCommandTriggered(final CustomViewCommandDefinition commandDef,
                                       final CursorRow data,
                                       final LayoutWidget widget,
                                       final VariableResolver resolver) {
            // For example, after allowCommands(false) a button tap reaches onCommandTriggered and
            // goes no further.
            if (enabled) {
                if (listener != null) {
                    listener.onCommandTriggered(commandDef, data, widget, resolver);
                }
            }
        }


        public void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }
    }
}
