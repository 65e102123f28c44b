/*
 * Round, bordered image view whose value is handed to ImageHandler together with this view and the
 * parent widget so the image can be loaded. setValue passes whatever parent widget is current,
 * which is null until setParentWidget has been called.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views;

import android.content.Context;
import android.view.View;

import de.hdodenhof.circleimageview.CircleImageView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.ImageHandler;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.utils.ContextExtKt;

public class CircleImageWidget extends CircleImageView implements WidgetView {

    private LayoutWidget mParentWidget;
    private ImageHandler mImageHandler;

    public CircleImageWidget(Context context) {
        super(context);
        initialize(context);

        mImageHandler = new ImageHandler();
    }

    private void initialize(Context context) {
        setBorderWidth(1);
        setBorderColor(ContextExtKt.getAttrColor(context, R.attr.colorPrimaryDark));
    }

    @Override
    public void setValue(String value) {

        // The application context from SFA is passed here rather than the view's own context.
        mImageHandler.setImageSrc(SFA.getContext(), this, value, mParentWidget);

    }

    @Override
    public void setParentWidget(LayoutWidget widget) {
        mParentWidget = widget;
    }

    @Override
    public LayoutWidget getParentWidget() {
        return mParentWidget;
    }

    @Override
    public View getView() {
        return this;
    }
}
