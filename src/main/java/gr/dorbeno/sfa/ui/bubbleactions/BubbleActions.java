/*
 * Built by on(view) followed by chained addAction calls, the actions are kept in three parallel
 * lists and only turned into a PopupMenu when show() runs; a menu click finds its callback by
 * index.
 */
package gr.dorbeno.sfa.ui.bubbleactions;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of actions, each a title with an icon, shown over a view.
 */
public class BubbleActions {

    public interface Callback {
        void doAction();
    }

    private final View mAnchor;
    private final List<Callback> mCallbacks = new ArrayList<>();
    private final List<CharSequence> mTitles = new ArrayList<>();
    private final List<Drawable> mIcons = new ArrayList<>();

    private BubbleActions(View anchor) {
        mAnchor = anchor;
    }

    public static BubbleActions on(View view) {
        return new BubbleActions(view);
    }

    /**
     * Adding to all three lists together keeps them the same length, so index i describes one
     * action.
     */
    public BubbleActions addAction(CharSequence title, Drawable icon, Callback callback) {
        mTitles.add(title);
        mIcons.add(icon);
        mCallbacks.add(callback);
        return this;
    }

    public void show() {
        if (mCallbacks.isEmpty()) return;
        PopupMenu popup = new PopupMenu(mAnchor.getContext(), mAnchor);
        for (int i = 0; i < mCallbacks.size(); i++) {
            // The item id is the list index, which the click listener uses to look up the
            // callback.
            MenuItem item = popup.getMenu().add(0, i, i, mTitles.get(i));
            item.setIcon(mIcons.get(i));
        }
        popup.setOnMenuItemClickListener(item -> {
            mCallbacks.get(item.getItemId()).doAction();
            return true;
        });
        popup.show();
    }
}
