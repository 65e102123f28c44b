/*
 * Shows a dimmed overlay with a centred large progress spinner over the topmost ViewGroup above a
 * given view. The overlay is built on first use, and later calls only toggle its visibility.
 */
package gr.dorbeno.sfa.screens.base.functionalities.loading;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import gr.dorbeno.sfa.utils.UIUtils;

public class LoadingIndicationHandler
{
    private final ViewGroup mRootViewGroup;
    private ConstraintLayout mProgressLayout;

    public LoadingIndicationHandler(ViewGroup mainView)
    {
        ViewGroup viewGroup = mainView;
        // The loop climbs parents while they are ViewGroups, so the overlay is added to the
        // highest such ancestor and covers everything under it, not just mainView.
        while (viewGroup.getParent() instanceof ViewGroup)
            viewGroup = (ViewGroup) viewGroup.getParent();
        mRootViewGroup = viewGroup;
    }

    public void setLoading(boolean visible)
    {
        if (mRootViewGroup == null) return;

        if (mProgressLayout == null)
        {
            mProgressLayout = new ConstraintLayout(mRootViewGroup.getContext());
            mProgressLayout.setBackgroundColor(Color.parseColor("#33000000"));
            // The overlay is clickable and focusable so touches and focus stop at it and do not
            // reach views underneath while loading. The raised translation Z draws it above
            // siblings with lower elevation.
            mProgressLayout.setClickable(true);
            mProgressLayout.setFocusable(true);
            ViewCompat.setTranslationZ(mProgressLayout, 10);

            ProgressBar progressBar = new ProgressBar(mRootViewGroup.getContext(), null, android.R.attr.progressBarStyleLarge);

            UIUtils.placeView(mProgressLayout, progressBar,UIUtils.Position.CENTER);
            UIUtils.placeView(mRootViewGroup,mProgressLayout,UIUtils.Position.FILL);
        }
        UIUtils.setVisibility(mProgressLayout, visible);
    }
}
