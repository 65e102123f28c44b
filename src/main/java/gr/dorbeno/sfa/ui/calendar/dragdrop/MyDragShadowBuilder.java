package gr.dorbeno.sfa.ui.calendar.dragdrop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class MyDragShadowBuilder extends View.DragShadowBuilder {
    /**
     * Static, so every builder shares one drawable and the newest constructor call replaces it for
     * any builder still in use.
     */
    private static Drawable shadow;  // Defines a variable to store the drag thumbnail image
    private final String mTitle;
    private final Paint mTextPaint;

    public MyDragShadowBuilder(View v, String title, int color) {
        super(v);                                    // Creates a background of the given color for the drag thumbnail
        shadow = new ColorDrawable(color);
        // A null title becomes empty so drawText in onDrawShadow always gets a string.
        if (title == null) {
            title = "";
        }
        mTitle = title;
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        // The size is in raw pixels, not scaled by screen density.
        mTextPaint.setTextSize(16f);
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {

        // Defines local variables
        int width, height;

        // Sets the width of the shadow to half the width of the original View
        width = getView().getWidth() / 2;

        // Sets the height of the shadow to half the height of the original View
        height = getView().getHeight() / 2;

        // The drag shadow is a ColorDrawable. This sets its dimensions to be the same as the
        // Canvas that the system will provide. As a result, the drag shadow will fill the
        // Canvas.
        shadow.setBounds(0, 0, width, height);

        // Sets the size parameter's width and height values. These get back to the system
        // through the size parameter.
        outShadowSize.set(width, height);

        // Sets the touch point's position to be in the middle of the drag shadow
        outShadowTouchPoint.set(width / 2, height / 2);

    }
    @Override
    public void onDrawShadow(Canvas canvas) {
        // Draws the ColorDrawable in the Canvas passed in from the system.
        shadow.draw(canvas);

        // The title starts 6 pixels in, with its baseline at the vertical centre, so the text sits
        // above the middle line.
        float xPos = 6;
        float yPos = shadow.getBounds().centerY();

        canvas.drawText(mTitle, xPos, yPos, mTextPaint);
    }
}
