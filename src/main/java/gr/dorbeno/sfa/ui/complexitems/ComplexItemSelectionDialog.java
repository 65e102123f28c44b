/*
 * Shows a ComplexItemSelectionView for one item inside an AlertDialog and reports the user's
 * choices. getInstance puts the item, the existing selections and an optional last selection into
 * the arguments bundle. setup reads them back when the dialog is built, and Submit hands the
 * view's selection list to the listener. onStop keeps the view's last selection in a field.
 */
package gr.dorbeno.sfa.ui.complexitems;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class ComplexItemSelectionDialog extends DialogFragment {
    private static final String PARAM_ITEM_TS = "PARAM_ITEM_TS";
    private static final String PARAM_SELECTION_TS = "PARAM_SELECTION_TS";
    private static final String PARAM_LAST_SELECTION_TS = "PARAM_LAST_SELECTION_TS";
    ComplexItemsSelectedListener mListener;
    ArrayList<ComplexSelection> selectedItems;
    ComplexItem item;
    ComplexItemSelectionView view;
    ComplexSelection lastSelection = null;

    /**
     * Inputs go through setArguments so the framework can restore them when it recreates the
     * fragment; lastSelection may be null.
     */
    public static ComplexItemSelectionDialog getInstance(ComplexItem item, ArrayList<ComplexSelection> selected, @Nullable ComplexSelection lastSelection) {

        ComplexItemSelectionDialog dialog = new ComplexItemSelectionDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_ITEM_TS, item);
        bundle.putParcelableArrayList(PARAM_SELECTION_TS, selected);
        bundle.putParcelable(PARAM_LAST_SELECTION_TS, lastSelection);
        dialog.setArguments(bundle);
        return dialog;
    }

    public ComplexItemSelectionDialog setOnComplexItemsSelectedListener(ComplexItemsSelectedListener listener) {
        this.mListener = listener;
        return this;
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        // Must run before the view is built, since the view reads the item and the selections from
        // these fields.
        setup();
        view = new ComplexItemSelectionView(getContext(), item, selectedItems, lastSelection);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    // The list passed on can include entries whose quantity is zero, because the
                    // view filters zeros only for its totals strip.
                    mListener.onItemsSelected(view.selectedItems);
                }
            }
        });
        // With a null listener, Cancel just dismisses the dialog and no callback runs.
        builder.setNegativeButton("Cancel", null);
        return builder.create();
    }

    private void setup() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(PARAM_ITEM_TS)) {
                item = args.getParcelable(PARAM_ITEM_TS);
            }
            if (args.containsKey(PARAM_SELECTION_TS)) {
                selectedItems = args.getParcelableArrayList(PARAM_SELECTION_TS);
            }
            if(args.containsKey(PARAM_LAST_SELECTION_TS)){
                lastSelection = args.getParcelable(PARAM_LAST_SELECTION_TS);
            }
        }
    }

    public void show(FragmentManager manager) {
        show(manager, "ComplexItemPicker");
    }

    public interface ComplexItemsSelectedListener {
        void onItemsSelected(ArrayList<ComplexSelection> selectedItems);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // view is null if the dialog was never created, so there is nothing to read.
        if(view != null) {
            lastSelection = view.getLastSelection();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // When the context implements the interface, it replaces a listener set through the
            // setter before show. Otherwise the cast fails, the trace is printed, and the earlier
            // listener stays.
            mListener = (ComplexItemsSelectedListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
