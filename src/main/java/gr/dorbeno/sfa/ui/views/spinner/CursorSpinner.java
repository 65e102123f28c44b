package gr.dorbeno.sfa.ui.views.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner filled from the query of its SpinnerParams; reports the selected row's datum.
 */
public class CursorSpinner extends AppCompatSpinner {

    public interface ItemSelectionListener {
        void onItemSelected(SpinnerDatum data);

        void onNothingSelected();
    }

    private SpinnerQueryAdapter mDataAdapter;
    private ItemSelectionListener mListener;

    public CursorSpinner(Context context) {
        super(context);
        init();
    }

    public CursorSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CursorSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    mListener.onItemSelected(mDataAdapter == null ? null : mDataAdapter.getDatumAt(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (mListener != null) {
                    mListener.onNothingSelected();
                }
            }
        });
    }

    public void setItemSelectionListener(ItemSelectionListener listener) {
        mListener = listener;
    }

    /** Loads the rows of the params' query; a first load makes the adapter, later ones refill it. */
    public void setData(SpinnerParams params) {
        if (mDataAdapter == null) {
            mDataAdapter = new SpinnerQueryAdapter(getContext(), this, params);
            setAdapter(mDataAdapter);
        } else {
            mDataAdapter.updateData(params);
            mDataAdapter.notifyDataSetChanged();
        }
        mDataAdapter.checkAutoSelect();
    }

    /** Selects the row whose value matches; a value no row has leaves the selection as it is. */
    public void setValue(String value) {
        if (mDataAdapter == null) return;
        int position = mDataAdapter.getPosition(new SpinnerDatum(null, value, null, null));
        if (position >= 0) {
            setSelection(position);
        }
    }
}
