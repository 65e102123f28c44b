/*
 * Common contract for widget views: receive a string value, expose the Android view, and link to
 * the owning LayoutWidget.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views;

import android.view.View;

import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;

public interface WidgetView {
    void setValue(String value);
    View getView();
    void setParentWidget(LayoutWidget parentWidget);
    LayoutWidget getParentWidget();
}
