/*
 * Builds a LayoutWidget from a definition. The definition is initialized, its type string selects
 * a WidgetView class, the definition's decoration is applied to that view, and the view is wrapped
 * and linked back to its widget. Blank or unknown types return null, so callers must check the
 * result.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator;

import android.content.Context;
import android.view.View;

import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.BarWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.ButtonWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.CheckBoxWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.CircleGaugeWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.CircleImageWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.CustomFontLabelWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.ImageButtonWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.ImageWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.LabelWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.PieWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.ProgressBarWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.WidgetView;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewDefinition;
import gr.dorbeno.sfa.utils.StringExtKt;

public class WidgetFactory
{
	public static LayoutWidget createWidget(Context pCtx, CustomViewDefinition pWidgetDefinition)
	{
		// initialize runs before type is read, so the type used is the one after initialization.
		pWidgetDefinition.initialize();
		String type = pWidgetDefinition.type;

		if (StringExtKt.isNullOrBlank(type))
			return null;

		WidgetView view = null;
		// Matching is case-sensitive: "label" and "TextBox" match, but "Label" would not.
		switch (type)
		{
			case "label":
			case "TextBox":
				view = new LabelWidget(pCtx);
				break;
			case "CustomFontTextBox":
				view = new CustomFontLabelWidget(pCtx);
				break;
			case "CheckBox":
				view = new CheckBoxWidget(pCtx);
				break;
			case "progress_bar":
			case "progressbar":
				view = new ProgressBarWidget(pCtx);
				break;
			case "button":
				// A button with an image source becomes an image button; otherwise it is a text
				// button.
				if(StringExtKt.isNullOrBlank(pWidgetDefinition.imageSource))
				{
					view = new ButtonWidget(pCtx);
				}
				else
				{
					view = new ImageButtonWidget(pCtx);
				}
				break;
			case "image":
				view = new ImageWidget(pCtx);
				break;
			case "circle-image":
				view = new CircleImageWidget(pCtx);
				break;
			case "pie":
				view = new PieWidget(pCtx);
				break;
			case "bar":
				view = new BarWidget(pCtx);
				break;
			case "circularGauge":
				view = new CircleGaugeWidget(pCtx);
				break;
		}

		if (view == null)
			return null;

		WidgetDecorator.INSTANCE.decorateView(view.getView(), pWidgetDefinition);

		// The widget gets no working definition here; it is created from the source on the first
		// getDefinition or resetDefinition call.
		LayoutWidget widget = new LayoutWidget(view, pWidgetDefinition);
		// The back link lets the view reach its LayoutWidget.
		view.setParentWidget(widget);
		((View) view).setId(View.generateViewId());
		return widget;
	}


}
