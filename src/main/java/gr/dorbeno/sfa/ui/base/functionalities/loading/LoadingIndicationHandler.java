/*
 * Shows or hides a dimmed, touch-absorbing overlay with a centred large progress bar over the
 * topmost view group that can be reached from a given view. The overlay is built on the first
 * setLoading call and then reused, so later calls only toggle its visibility.
 */
package gr.dorbeno.sfa.ui.base.functionalities.loading;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import gr.dorbeno.sfa.utils.UIUtils;

public class LoadingIndicationHandler {

    private final ViewGroup mRootViewGroup;
    private ConstraintLayout mProgressLayout;

    public LoadingIndicationHandler(ViewGroup viewGroup) {
        // Climbs through parents while they are ViewGroups, so the overlay covers the whole
        // hierarchy rather than only the view passed in.
        ViewGroup rootViewGroup = viewGroup;
        while (rootViewGroup.getParent() instanceof ViewGroup) {
            rootViewGroup = (ViewGroup) rootViewGroup.getParent();
        }
        mRootViewGroup = rootViewGroup;
    }

    public void setLoading(boolean isLoading) {
        if (mRootViewGroup == null) {
            return;
        }
        if (mProgressLayout == null) {
            mProgressLayout = new ConstraintLayout(mRootViewGroup.getContext());
            mProgressLayout.setBackgroundColor(Color.parseColor("#33000000"));
            // A clickable, focusable overlay consumes touches, which keeps them from reaching the
            // views beneath while loading.
            mProgressLayout.setClickable(true);
            mProgressLayout.setFocusable(true);
            // Raised translation Z draws the overlay above siblings that have their own elevation.
            ViewCompat.setTranslationZ(mProgressLayout, 10);
            ProgressBar progressBar = new ProgressBar(mRootViewGroup.getContext(), null, android.R.attr.progressBarStyleLarge);
            UIUtils.placeView(mProgressLayout, progressBar, UIUtils.Position.CENTER);
            UIUtils.placeView(mRootViewGroup, mProgressLayout, UIUtils.Position.FILL);
        }
        UIUtils.setVisibility(mProgressLayout, isLoading);
    }
}
