/*
 * Button view for a layout widget. setValue only sets the label text. setParentWidget stores the
 * widget and, when its definition names an image source, turns that source into the button
 * background. Clicking runs the parent widget's command, so the parent must be set first for a
 * click to have any effect.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.ui.utils.IconUtils;
import gr.dorbeno.sfa.utils.ContextExtKt;
import gr.dorbeno.sfa.utils.StringExtKt;

public class ButtonWidget extends AppCompatButton implements WidgetView, View.OnClickListener {

    private LayoutWidget mParentWidget;

    public ButtonWidget(Context context) {
        super(context);
        setOnClickListener(this);
    }

    @Override
    public void setValue(String value) {
        setText(value);
    }

    @Override
    public void setParentWidget(LayoutWidget widget) {
        mParentWidget = widget;

        // The image source is looked up as an icon name first; only when no icon id matches is it
        // treated as base64-encoded image data.
        String imageSource = widget.getDefinition().imageSource;
        if (!StringExtKt.isNullOrBlank(imageSource)) {
            Integer id = IconUtils.getIconIdFromName(imageSource);
            if (id == null) {
                // Handle as base64
                byte[] decodedBytes = Base64.decode(imageSource.getBytes(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                setBackground(new BitmapDrawable(getResources(), bitmap));
                // Decoded bitmaps keep their own colors, so any background tint is cleared;
                // built-in icons instead get the theme's colorSecondary tint in the other branch.
                ViewCompat.setBackgroundTintList(this, null);
            } else {
                setBackgroundResource(id);
                ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(ContextExtKt.getAttrColor(getContext(), R.attr.colorSecondary)));
            }
        }
    }

    @Override
    public LayoutWidget getParentWidget() {
        return mParentWidget;
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive before setParentWidget are ignored.
        if (mParentWidget != null)
            mParentWidget.executeCommand();
    }

    @Override
    public View getView() {
        return this;
    }
}
