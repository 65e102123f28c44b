/*
 * Builds a horizontal bar in code with a text field that takes up the spare width and an icon to
 * its right. show adds the bar to the bottom of the activity's content frame. The bar stays until
 * dismiss removes it from its parent. Clicking the icon passes the bar to the action listener.
 */
package gr.dorbeno.sfa.ui.views.screennotification;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A bar at the bottom of the screen with a message and an action icon; it stays until dismissed.
 */
public class ScreenNotification extends LinearLayout {

    public interface ActionListener {
        void onAction(ScreenNotification notification);
    }

    private final TextView mText;
    private final ImageView mIcon;
    private ActionListener mListener;

    public ScreenNotification(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Converts 8 dp to pixels. At density 2.0 the result is 16 px on each side.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        // An ARGB value: a partly transparent dark grey behind the white text.
        setBackgroundColor(0xE0303030);

        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        // A width of 0 with weight 1 gives the text all the width the icon does not use.
        addView(mText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        mIcon = new ImageView(context);
        mIcon.setOnClickListener(v -> {
            if (mListener != null) {
                // The bar passes itself, so the listener can call dismiss on it.
                mListener.onAction(this);
            }
        });
        addView(mIcon, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setActionListener(ActionListener listener) {
        mListener = listener;
    }

    public void setText(String text) {
        mText.setText(text);
    }

    public void setIcon(int drawableRes) {
        mIcon.setImageResource(drawableRes);
    }

    /** Adds the bar over the bottom of the activity's content. */
    public void show(AppCompatActivity activity) {
        // android.R.id.content is the frame that holds the activity's content. The bar is added
        // last, so it draws over the other views. A bar that is already shown must be dismissed
        // before show is called again, because a view can have only one parent.
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        content.addView(this, params);
    }

    public void dismiss() {
        // Does nothing if the bar was never shown or has already been dismissed.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
