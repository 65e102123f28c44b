/*
 * Image view for a layout widget that loads its value through ImageHandler and tints only images
 * set from resources. It clips its drawing to a rounded rectangle whose four corner radii come
 * from the parent widget's definition. Taps run the parent widget's command when it has one. The
 * parent must be set before layout and before taps, since onSizeChanged and shouldCatchTaps read
 * it directly.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.ImageHandler;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.ui.utils.TapRecognizer;
import gr.dorbeno.sfa.utils.StringExtKt;

public class ImageWidget extends AppCompatImageView implements WidgetView, TapRecognizer.OnTapListener {

    private LayoutWidget mParentWidget;
    /**
     * Records whether the current image came from a resource; together with mImageTint it decides
     * in refreshTint whether a tint is applied.
     */
    private boolean mImageFromResource = false;
    private Integer mImageTint = null;

    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private float cornerRadius = 8 * getResources().getDisplayMetrics().density; // 8dp default radius
    private ImageHandler mImageHandler;

    public ImageWidget(Context context) {
        super(context);
        setOnTouchListener(new TapRecognizer(this));
        mImageHandler = new ImageHandler();
    }

    @Override
    public void setValue(String value) {
        mImageHandler.setImageSrc(getContext(), this, value, mParentWidget);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap leaves the flag as it was, so clearing the image keeps the previous source
        // kind.
        if (bm != null)
            mImageFromResource = false;
        super.setImageBitmap(bm);
        refreshTint();
    }

    @Override
    public void setImageResource(int resId) {
        mImageFromResource = true;
        super.setImageResource(resId);
        refreshTint();
    }

    public void updateTint(int color) {
        mImageTint = color;
        refreshTint();
    }

    /**
     * Only resource images with a tint set by updateTint are tinted. For example, setImageResource
     * after updateTint(red) shows a red icon, while a later setImageBitmap removes the tint even
     * though mImageTint keeps its value.
     */
    private void refreshTint() {
        if (mImageFromResource && mImageTint != null)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(mImageTint));
        else
            ImageViewCompat.setImageTintList(this, null);
    }

    public void setImageScaling() {
        String scaling = mParentWidget.getDefinition().imageScaling;
        if (StringExtKt.isNullOrBlank(scaling))
            return;

        // Only the exact lowercase "stretch-fill" changes the scale type here; any other value
        // keeps the current one.
        if (scaling.equals("stretch-fill"))
            setScaleType(ScaleType.CENTER_CROP);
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
    public boolean shouldCatchTaps() {
        return mParentWidget.hasCommand();
    }

    @Override
    public void onTap() {
        if (mParentWidget != null)
            mParentWidget.executeCommand();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rect.set(0, 0, w, h);
        clipPath.reset();
        // Path.addRoundRect takes an x and a y radius per corner, in the order top-left,
        // top-right, bottom-right, bottom-left, so each definition radius is used for both axes.
        clipPath.addRoundRect(rect, new float[]{
                mParentWidget.getDefinition().cornerRadiusTopLeft, mParentWidget.getDefinition().cornerRadiusTopLeft,
                mParentWidget.getDefinition().cornerRadiusTopRight, mParentWidget.getDefinition().cornerRadiusTopRight,
                mParentWidget.getDefinition().cornerRadiusBottomRight, mParentWidget.getDefinition().cornerRadiusBottomRight,
                mParentWidget.getDefinition().cornerRadiusBottomLeft, mParentWidget.getDefinition().cornerRadiusBottomLeft
        }, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        try {
            canvas.clipPath(clipPath);
            // Clipping between save and restore limits the rounded shape to this draw pass, and
            // the finally block restores the canvas even if drawing throws.
            super.onDraw(canvas);
        } finally {
            canvas.restore();
        }

    }
}
