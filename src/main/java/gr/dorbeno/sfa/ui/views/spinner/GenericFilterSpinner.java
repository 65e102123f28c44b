package gr.dorbeno.sfa.ui.views.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that can also report a selection of the item that is already selected, so picking
 * the same entry again (e.g. a period) acts again.
 */
public class GenericFilterSpinner extends AppCompatSpinner {

    private AdapterView.OnItemSelectedListener mEvenIfUnchangedListener;

    public GenericFilterSpinner(Context context) {
        super(context);
    }

    public GenericFilterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GenericFilterSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The listener hears every selection, changed or not. */
    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        mEvenIfUnchangedListener = listener;
        setOnItemSelectedListener(listener);
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        // The spinner itself stays silent when the position does not change.
        if (sameSelected && mEvenIfUnchangedListener != null) {
            mEvenIfUnchangedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && mEvenIfUnchangedListener != null) {
            mEvenIfUnchangedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
