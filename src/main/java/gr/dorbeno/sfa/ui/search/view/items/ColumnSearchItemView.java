/*
 * Text search field that puts the definition's caption on a text input and, on each text change,
 * builds a filter change from the new text through the definition and passes it to the parent
 * search view. The value it reports, sets and clears is the raw text.
 */
package gr.dorbeno.sfa.ui.search.view.items;

import android.content.Context;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.ui.search.itemdefinitions.items.ColumnSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.view.CustomSearchView;
import gr.dorbeno.sfa.utils.textutils.SimpleTextWatcher;

public class ColumnSearchItemView extends SearchItemView {

    private final ColumnSearchItemDefinition mDefinition;
    private       EditText                   mText;

    public ColumnSearchItemView(Context context, ColumnSearchItemDefinition definition,
                                CustomSearchView parent) {
        super(context, parent);
        mDefinition = definition;
        initialize();
    }

    private void initialize() {

        inflate(getContext(), R.layout.search_itemview_column, this);

        TextInputLayout columnLayout = findViewById(R.id.search_item_column);
        columnLayout.setHint(mDefinition.caption);

        // TextInputLayout.getEditText returns null when the layout holds no EditText, so
        // search_itemview_column must nest one inside search_item_column.
        mText = columnLayout.getEditText();
        mText.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            protected void onChange(String newValue) {

                // With no parent search view, edits only change the shown text and build no filter
                // change.
                if (mParent != null) {

                    mParent.itemFilterChanged(mDefinition.getFilterChange(newValue));
                }

            }

        });
    }

    @Override
    public String getCurrentValue() {
        return mText.getText().toString();
    }

    @Override
    public void setValue(String value) {
        mText.setText(value);
    }

    @Override
    public void clearValue() {
        mText.setText("");
    }
}
