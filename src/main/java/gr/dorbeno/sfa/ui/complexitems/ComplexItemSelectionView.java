/*
 * Builds the selection screen for one item: a vertical block with one FeatureView per feature, a
 * quantity row with minus and plus buttons, and a horizontal RecyclerView listing the selections
 * that have a quantity. Once every feature has a value, onFeatureChanged finds or creates the
 * matching ComplexSelection in selectedItems and makes it current. The buttons then change that
 * selection's quantity and refresh the strip. Picking an entry in the strip calls onTotalSelected,
 * which pushes its values back into the features.
 */
package gr.dorbeno.sfa.ui.complexitems;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.utils.NumberExtKt;

import java.util.ArrayList;

public class ComplexItemSelectionView extends RelativeLayout implements View.OnClickListener, FeatureView.FeatureListener, FeatureAdapter.TotalsSelectionListener {
    int quantityID;
    TextView quantityValue;
    Context mContext;
    private int minusButtonId;
    private int plusButtonId;
    /**
     * initialize replaces this empty list with the caller's list, so new selections and quantity
     * changes land in the list the dialog passed in.
     */
    ArrayList<ComplexSelection> selectedItems = new ArrayList<>(); // the selections made by the user which are to be persisted
    ComplexSelection currentSelection; //  current selection holds the selected values for a user's selection
    ArrayList<FeatureView> featureViews = new ArrayList<>(); // shows the item's features
    ComplexItem item;
    private FeatureAdapter mAdapter;
    RecyclerView mRecyclerView;
    ComplexSelection lastSelection;

    /**
     * Overwrites lastSelection's feature values in place with each FeatureView's current value, in
     * feature order; a feature with nothing chosen contributes null. The quantity is left as it
     * was.
     */
    public ComplexSelection getLastSelection(){
        lastSelection.getFeatureValues().clear();
        for(FeatureView fv : featureViews) {
            lastSelection.getFeatureValues().add(fv.getSelection());
        }
        return lastSelection;
    }

    public ComplexItemSelectionView(Context context, ComplexItem item, ArrayList<ComplexSelection> selected, @Nullable ComplexSelection lastSelection) {
        super(context);
        initialize(context, item, selected, lastSelection);

    }

    private void initialize(Context context, ComplexItem item, ArrayList<ComplexSelection> selected, ComplexSelection lastSelection) {
        this.mContext = context;
        this.item = item;
        this.selectedItems = selected;
        this.lastSelection = lastSelection;

        setSaveEnabled(true);

        LayoutInflater layoutInflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.complex_items_view_layout, this, true);
        // The feature block is inserted at index 0 of the inflated parent, so it sits above the
        // views the layout file already holds.
        LinearLayout layout = setupItemDetails();
        for (ItemFeature feature : item.getFeatures()) {
            // featureViews keeps the features' order, and the value lists in ComplexSelection are
            // matched against it position by position.
            FeatureView view = new FeatureView(mContext, feature, layout, this);
            featureViews.add(view);
        }

        setupQuantityView(layout);
        setupTotalsRecyclerView();
        // Restores the previously shown feature values when the dialog passed one.
        if(lastSelection != null){
            onTotalSelected(lastSelection);
        }

    }

    private void setupTotalsRecyclerView() {
        mRecyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter gets a filtered list, so zero-quantity selections never show in the strip;
        // every quantity change must swap in a fresh filtered list.
        mAdapter = new FeatureAdapter(mContext, removeZeros(selectedItems), this);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Returns a new list of the entries with a quantity above zero, keeping their order; for
     * example, quantities 2, 0, 1 give the first and third entries. The input list is not changed.
     */
    private ArrayList<ComplexSelection> removeZeros(ArrayList<ComplexSelection> selected) {
        ArrayList<ComplexSelection> selections = new ArrayList<>();
        for (ComplexSelection selection : selected) {
            if (selection.getQuantity() > 0) {
                selections.add(selection);
            }
        }
        return selections;
    }

    private LinearLayout setupItemDetails() {
        LinearLayout parent = findViewById(R.id.complex_item_relative_layout);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        layout.setLayoutParams(layoutParams);
        layout.setGravity(Gravity.CENTER);

        parent.addView(layout, 0);
        return layout;
    }

    private void setupQuantityView(LinearLayout parent) {

        LinearLayout layout = new LinearLayout(mContext);
        layout.setId(quantityID = generateViewId());
        layout.setOrientation(LinearLayout.VERTICAL);
        parent.addView(layout);

        TextView title = new TextView(mContext);
        layout.addView(title);
        title.setText(Localization.INSTANCE.translate("Ποσότητα"));

        LinearLayout quantityRow = new LinearLayout(mContext);
        quantityRow.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(quantityRow);

        Button minus = new Button(mContext);
        minus.setText("-");
        minusButtonId = View.generateViewId();
        minus.setId(minusButtonId);
        minus.setOnClickListener(this);
        quantityRow.addView(minus);

        quantityValue = new TextView(mContext);
        // Shows 0 until a complete selection becomes current.
        quantityValue.setText("0");
        quantityRow.addView(quantityValue);

        Button plus = new Button(mContext);
        plus.setText("+");
        plusButtonId = View.generateViewId();
        plus.setId(plusButtonId);
        plus.setOnClickListener(this);
        quantityRow.addView(plus);
    }

    @Override
    public void onClick(View view) {
        // The buttons do nothing while currentSelection is null, that is, until every feature has
        // a value.
        if (currentSelection != null) {
            if (view.getId() == minusButtonId) {
                // The displayed text is the running count: it is parsed, changed, written back,
                // and then copied into the selection.
                int quantity = NumberExtKt.intFromObject(quantityValue.getText());
                // Stops at zero: from 1 the count becomes 0 and the entry drops out of the strip,
                // but it stays in selectedItems.
                if (quantity >= 1) {
                    --quantity;
                    quantityValue.setText(String.valueOf(quantity));
                    currentSelection.setQuantity(quantity);
                    mAdapter.swap(removeZeros(selectedItems));
                }
            } else if (view.getId() == plusButtonId) {
                int quantity = NumberExtKt.intFromObject(quantityValue.getText());
                // No upper bound: each press adds one, so 0 becomes 1 and the selection first
                // appears in the strip.
                quantity++;
                quantityValue.setText(String.valueOf(quantity));
                currentSelection.setQuantity(quantity);
                mAdapter.swap(removeZeros(selectedItems));
            }
        }
    }

    /**
     * IMPORTANT: We keep selection AS IS until the user changes a feature's value.
     */
    @Override
    public void onFeatureChanged() {
        // count reaches featureViews.size() only when the loop finishes without meeting a null
        // value; one unset feature clears currentSelection and leaves the quantity text as it is.
        int count = 0;
        ArrayList<String> selectedValues = new ArrayList<>();
        // first see if all the features have a value selected
        for (FeatureView feature : featureViews) {
            String value = feature.getSelection();
            if (value == null) {
                currentSelection = null; // nothing selected
                break;
            }
            ++count;
            selectedValues.add(value);
        }
        if (count == featureViews.size()) {
            boolean existsSelection = false;

            for (ComplexSelection selection : selectedItems) {
                // List equals compares element by element in order, so with two features the
                // values (chocolate, cone) match only a selection stored with exactly those two
                // values in that order.
                if (selection.getFeatureValues().equals(selectedValues)) {
                    currentSelection = selection;
                    quantityValue.setText(String.valueOf(selection.getQuantity()));
                    existsSelection = true;
                    break;
                }
            }

            // we must store the new selections
            if (!existsSelection) {
                // A new combination starts at quantity 0, so it is stored in selectedItems but
                // stays out of the strip until plus is pressed.
                currentSelection = new ComplexSelection(selectedValues, 0);
                selectedItems.add(currentSelection);
                mAdapter.swap(removeZeros(selectedItems));

                LinearLayout layout = new LinearLayout(mContext);

                for (String featureValue : currentSelection.getFeatureValues()) {
                    TextView textView = new TextView(mContext);
                    textView.setText(featureValue);
                    layout.addView(textView);
                }

                TextView quantity = new TextView(mContext);
                quantity.setText(String.valueOf(currentSelection.getQuantity()));
                layout.addView(quantity);

                quantityValue.setText("0");
            }
        }

    }

    @Override
    public void onTotalSelected(ComplexSelection selection) {
        // An empty value list leaves the features untouched; otherwise value i goes to FeatureView
        // i, so the list needs at least as many values as there are features.
        if(selection.getFeatureValues().size() != 0) {
            for (FeatureView featureView : featureViews) {
                int i = featureViews.indexOf(featureView);
                featureView.setSelection(selection.getFeatureValues().get(i));
            }
        }
    }
}
