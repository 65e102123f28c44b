package gr.dorbeno.sfa.ui.views.combopicker;

import android.os.Parcelable;

/**
 * One choice of a combo picker: an id and the name shown for it.
 */
public abstract class ComboItem implements Parcelable {
    public abstract String getID();

    public abstract String getName();

    @Override
    public String toString() {
        return getName();
    }
}
