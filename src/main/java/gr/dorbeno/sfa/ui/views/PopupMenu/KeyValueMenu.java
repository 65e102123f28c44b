/*
 * Extends Android's PopupMenu so that each entry shows a text key and carries a typed value.
 * addItem adds a menu entry under a rising id and keeps a matching PopupMenuItem. The menu
 * registers itself as its own click listener, and on a click it finds the stored item with the
 * same id and passes it to the registered listener.
 */
package gr.dorbeno.sfa.ui.views.PopupMenu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;

public class KeyValueMenu<T> extends PopupMenu implements PopupMenu.OnMenuItemClickListener {

    private ArrayList<PopupMenuItem<T>> items;
    private OnItemSelectedListener mListener;
    /**
     * Next id to assign: it starts at 1 and rises by one with each addItem call, so every entry in
     * one menu gets its own id.
     */
    private int actionID = 1;

    public KeyValueMenu(Context context, View anchor) {

        super(context, anchor);

        initialize();
    }

    public KeyValueMenu(Context context, View anchor, int gravity) {

        super(context, anchor, gravity);

        initialize();
    }

    public KeyValueMenu(Context context, View anchor, int gravity, int popupStyleAttr, int popupStyleRes) {

        super(context, anchor, gravity, popupStyleAttr, popupStyleRes);

        initialize();
    }

    private void initialize() {

        items = new ArrayList<>();

        setOnMenuItemClickListener(this);

    }

    public void addItem(String key, T value) {

        this.getMenu().add(Menu.NONE, actionID, Menu.NONE, key);

        PopupMenuItem<T> item = new PopupMenuItem<>(actionID);

        item.title = key;
        item.tag = value;

        items.add(item);

        actionID += 1;

    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        if (mListener != null) {

            for (PopupMenuItem<T> item : items) {

                if (menuItem.getItemId() == item.id) {

                    return mListener.onItemSelected(item);

                }
            }

        }

        // Returns false when no listener is set or when no stored item matches the clicked id.
        return false;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {

        mListener = listener;

    }

    public interface OnItemSelectedListener<T> {

        boolean onItemSelected(PopupMenuItem<T> value);

    }
}
