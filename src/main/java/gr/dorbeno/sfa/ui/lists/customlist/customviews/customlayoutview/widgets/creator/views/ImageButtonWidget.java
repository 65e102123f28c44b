/*
 * Image button for a layout widget whose image, scaling and tint all come from the parent widget's
 * source definition when setParentWidget is called; setValue ignores its argument. Clicking runs
 * the parent widget's command.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.ImageViewCompat;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.ui.utils.IconUtils;
import gr.dorbeno.sfa.utils.ContextExtKt;
import gr.dorbeno.sfa.utils.StringExtKt;

import java.util.Locale;

public class ImageButtonWidget extends AppCompatImageButton implements WidgetView, View.OnClickListener {

    public LayoutWidget mParentWidget;

    public ImageButtonWidget(Context context) {
        super(context);
        setOnClickListener(this);
    }

    @Override
    public void setValue(String value) {
        // NoOp
    }

    @Override
    public void setParentWidget(LayoutWidget widget) {
        mParentWidget = widget;

        String imageSource = widget.sourceDefinition.imageSource;
        String scaling = mParentWidget.sourceDefinition.imageScaling;
        String color = mParentWidget.sourceDefinition.color;
        // The order matters: setImageSource applies a colorSecondary tint to icons, and
        // setImageTint then always replaces that tint with the definition's color or with none.
        setImageSource(imageSource);
        setImageScaling(scaling);
        setImageTint(color);
    }

    public void setImageSource(String imageSource) {
        // Names that match a built-in icon become a drawable resource. Anything else is decoded as
        // base64 image bytes into a bitmap, which is shown without a tint.
        Integer id = IconUtils.getIconIdFromName(imageSource);
        if (id == null) {
            byte[] decodedBytes = Base64.decode(imageSource.getBytes(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            setImageBitmap(bitmap);
            ImageViewCompat.setImageTintList(this, null);
        } else {
            setImageResource(id);
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(ContextExtKt.getAttrColor(getContext(), R.attr.colorSecondary)));
        }
        // The button background is made transparent in both branches so that only the image shows.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public LayoutWidget getParentWidget() {
        return mParentWidget;
    }

    public void setImageScaling(String scaling) {
        if (StringExtKt.isNullOrBlank(scaling)) {
            return;
        }

        // Matching ignores case through a fixed English locale, so "Stretch-Fill" also crops.
        // Blank or unrecognized values leave the current scale type untouched.
        switch (scaling.toLowerCase(Locale.ENGLISH)) {
            case "center":
                setScaleType(ScaleType.CENTER);
                break;
            case "imagebutton":
                setScaleType(ScaleType.CENTER_CROP);
                // "imagebutton" crops like "stretch-fill" but also sets a negative padding of 10
                // pixels on every side.
                setPadding(-10, -10, -10, -10);
                break;
            case "stretch-fill":
                setScaleType(ScaleType.CENTER_CROP);
                break;
            default:
        }
    }

    public void setImageTint(String color) {
        // The third argument is the fallback color. A transparent result, whether it comes from
        // the fallback or from the definition, clears the tint.
        int tint = ContextExtKt.resolveColor(getContext(), color, Color.TRANSPARENT);
        if (tint == Color.TRANSPARENT)
            ImageViewCompat.setImageTintList(this, null);
        else
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(tint));
    }

    @Override
    public void onClick(View view) {
        if (mParentWidget != null)
            mParentWidget.executeCommand();
    }

    @Override
    public View getView() {
        return this;
    }
}
