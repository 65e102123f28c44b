package gr.dorbeno.sfa.ui.views.spinner;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;

/**
 * A spinner filled from the query of its SpinnerParams that, when touched, opens a dialog in which
 * its rows can be searched.
 */
public class SearchableSpinner extends AppCompatSpinner implements View.OnTouchListener {

    public interface ItemSelectionListener {
        void onItemSelected(SpinnerDatum datum, boolean byUser);

        void onNothingSelected();
    }

    public SpinnerQueryAdapter mDataAdapter;
    private ItemSelectionListener mListener;
    private Context mContext;
    private String mTitle;
    private boolean mSelectedByUser = false;

    public SearchableSpinner(Context context) {
        super(context);
        init(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        setOnTouchListener(this);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean byUser = mSelectedByUser;
                mSelectedByUser = false;
                if (mListener != null) {
                    mListener.onItemSelected(mDataAdapter == null ? null : mDataAdapter.getDatumAt(position), byUser);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mSelectedByUser = false;
                if (mListener != null) {
                    mListener.onNothingSelected();
                }
            }
        });
    }

    public void setItemSelectionListener(ItemSelectionListener listener) {
        mListener = listener;
    }

    /** The context the search dialog is shown in (the screen's, when the view was made with another). */
    public void setContext(Context context) {
        mContext = context;
    }

    public void setTitle(String title) {
        mTitle = title;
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
        mDataAdapter.checkPreSelectedValue();
    }

    /**
     * Selects the row whose value matches.
     * @return the selected row's datum, or null when no row has the value
     */
    public SpinnerDatum setValue(String value) {
        if (mDataAdapter == null) return null;
        int position = mDataAdapter.getPosition(new SpinnerDatum(null, value, null, null));
        if (position < 0) return null;
        setSelection(position);
        return mDataAdapter.getDatumAt(position);
    }

    /** Goes back to the first row (the empty one, when the params show it) and returns its datum. */
    public SpinnerDatum clearValue() {
        if (mDataAdapter == null || mDataAdapter.getCount() == 0) return null;
        setSelection(0);
        return mDataAdapter.getDatumAt(0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled() && mDataAdapter != null) {
            showSearchDialog();
        }
        return true;
    }

    private void showSearchDialog() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(mContext);
        search.setSingleLine(true);
        ListView list = new ListView(mContext);
        // A copy of the rows, so searching filters the dialog's list and not the spinner's own.
        ArrayAdapter<SpinnerDatum> items = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1,
                new ArrayList<>(mDataAdapter.mData));
        list.setAdapter(items);
        layout.addView(search);
        layout.addView(list);

        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                items.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            SpinnerDatum datum = (SpinnerDatum) parent.getItemAtPosition(position);
            int previous = getSelectedItemPosition();
            mSelectedByUser = true;
            if (setValue(datum.dataValue) == null || getSelectedItemPosition() == previous) {
                mSelectedByUser = false;
            }
            dialog.dismiss();
        });
        dialog.show();
    }
}
