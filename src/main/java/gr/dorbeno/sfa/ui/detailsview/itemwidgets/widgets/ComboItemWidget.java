/*
 * Detail item that shows a SearchableSpinner filled from a combo query and reports selections both
 * to the details view and to a ComboItemsHandler, which links parent and child combos. On creation
 * and on updateData, the query params are resolved, the spinner is loaded, and an initial value
 * from the context row is stored with the handler and selected. When a parent changes,
 * onBindingChanged builds a column='value' filter and reloads the spinner. Read-only state comes
 * from the definition, the empty-parent rule or setReadOnly, and setReadOnly locks it against
 * binding changes.
 */
package gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.comboitemshandler.ComboDefinition;
import gr.dorbeno.sfa.ui.comboitemshandler.ComboElement;
import gr.dorbeno.sfa.ui.comboitemshandler.ComboItemsHandler;
import gr.dorbeno.sfa.ui.detailsview.DetailsView;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.combo.ComboItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemparser.ComboQueryParam;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget;
import gr.dorbeno.sfa.ui.views.spinner.SearchableSpinner;
import gr.dorbeno.sfa.ui.views.spinner.SpinnerDatum;
import gr.dorbeno.sfa.ui.views.spinner.SpinnerParams;
import gr.dorbeno.sfa.utils.async.AsyncThread;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.DataResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;

import java.util.ArrayList;

public class ComboItemWidget extends DetailItemWidget implements ComboElement, SearchableSpinner.ItemSelectionListener {
    public SearchableSpinner mSpinner;
    private final ComboItemDefinition mDefinition;
    private final ComboItemsHandler mCombosHandler;

    // Το combobox μέσα στο details view κρατά το δικό του readOnly ανεξάρτητα.
    // Όταν το readOnly ορίζεται από εξωτερική πηγή, το κρατάμε εδώ ώστε
    // οι αλλαγές του binding γονέα να μην το αλλάζουν.
    private boolean readOnlySetFromOuterSource = false;

    private final DataResolver mDataResolver;

    /**
     * Set when setupSpinner finds a non-empty initial value; together with mInitialValueReported,
     * it makes the next onItemSelected pass that value to the combos handler once.
     */
    private boolean mWasCreatedWithInitialValue;
    private boolean mInitialValueReported;
    /**
     * Starts as the resolved initial value, so selecting that same value is not treated as a
     * change.
     */
    private String mLastValue;
    private SpinnerDatum mValue;

    /**
     * Counts onBindingChanged calls; shouldResetInitialValue compares it with the number of
     * binding parents.
     */
    private int timesAnyBindingParentHasChanged = 0;
    /**
     * Sticky flag that is OR-ed with each selection's byUser and cleared only when a parent
     * binding reloads the spinner.
     */
    public boolean changedByUser = false;

    @Override
    public ItemDefinition getDefinition() {
        return mDefinition;
    }

    public ComboItemWidget(Context context, ComboItemDefinition definition, CursorRow contextRow, ComboItemsHandler combosHandler, DetailsView dataResolver) {
        super(context, contextRow, dataResolver);
        mDefinition = definition;
        // Bindings in the combo query are resolved against the context row and written back into
        // the definition object, so the definition holds the resolved text afterwards.
        mDefinition.comboDefinition.query = DataBindingResolver.resolveEverything(definition.comboDefinition.query, new RowColumnBrowser(contextRow));
        mCombosHandler = combosHandler;
        mDataResolver = dataResolver;
        initialize();
    }

    protected void initialize() {
        mSpinner = findViewById(R.id.combo_item_value);
        TextView caption = findViewById(R.id.combo_item_caption);
        caption.setText(getCaption());
        mSpinner.setTitle(getCaption());

        setupSpinner();
        mSpinner.setOnTouchListener(this::viewTouched);
    }

    @Override
    public ComboDefinition getComboDefinition() {
        return mDefinition == null ? null : mDefinition.comboDefinition;
    }

    @Override
    protected boolean viewTouched(View v, MotionEvent event) {
        // The base class gets the touch first, and the spinner receives it only if the base class
        // does not consume it.
        if (super.viewTouched(v, event)) {
            return true;
        }
        return mSpinner.onTouch(v, event);
    }

    private void setupSpinner() {
        // Order matters here: query params are resolved before setData so the query uses current
        // values, and the initial value is stored with the handler before setValue selects it.
        resolveQueryParams(mDefinition.getSpinnerParams(), mDataResolver);
        mSpinner.setData(mDefinition.getSpinnerParams());
        mSpinner.setItemSelectionListener(this);
        mLastValue = DataBindingResolver.resolve(mDefinition.comboDefinition.initialValue, new RowColumnBrowser(mContextRow), "");
        // Only a non-empty initial value arms the one-time initial report; an empty one leaves the
        // earlier flags as they were.
        if (!TextUtils.isEmpty(mLastValue)) {
            mWasCreatedWithInitialValue = true;
            mInitialValueReported = false;
        }
        mCombosHandler.storeInitialValueOf(this, mLastValue);

        setValue(mLastValue);
        // Applies the empty-parent rule using whatever filter the spinner params currently hold.
        emptyParentDisable(mDefinition.getSpinnerParams().bindingFilter);

        super.initialized();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_detailitem_combo;
    }

    @Override
    protected void updateViewId(int newId) {
        mSpinner.setId(newId);
    }

    @Override
    public void onAllReady() {
        // A read-only combo sends its current value through onItemSelected with byUser false
        // before the lock is applied.
        boolean newReadOnlyState = resolveBoolExp(mDefinition.isReadOnlyStr);
        if (newReadOnlyState) {
            onItemSelected(mValue, false);
        }
        changeInnerReadOnlyState(newReadOnlyState);
    }

    /**
     * Literal true or false, in any case, is returned directly; anything else is resolved as a
     * binding against the context row and parsed, so any result other than "true" gives false.
     */
    private boolean resolveBoolExp(String value) {
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        String resolved = DataBindingResolver.resolve(value, new RowColumnBrowser(mContextRow));
        return Boolean.parseBoolean(resolved);
    }

    @Override
    public void onItemSelected(SpinnerDatum datum, boolean byUser) {
        changedByUser |= byUser;
        // A null datum becomes SpinnerDatum.nothing(), so mValue is not null after a selection.
        if (datum == null) {
            datum = SpinnerDatum.nothing();
        }
        mValue = datum;
        // The initial value reaches the handler once even though it equals mLastValue, which would
        // make shouldReportValueChange skip it.
        if (shouldReportInitialValue()) {
            if(mCombosHandler != null) {
                mCombosHandler.onComboValueChanged(this, datum);
            }
            mInitialValueReported = true;
        }
        // For example, with mLastValue "5" and datum "7", the change is reported and "7" is
        // stored; a second "7" is skipped.
        if (shouldReportValueChange(datum)) {
            onValueChanged(this, mDefinition.data, datum.dataValue);
            mLastValue = datum.dataValue;
            if(mCombosHandler != null) {
                mCombosHandler.onComboValueChanged(this, datum);
            }
        }
    }

    private boolean shouldReportInitialValue() {
        return mWasCreatedWithInitialValue && !mInitialValueReported;
    }

    private boolean shouldReportValueChange(SpinnerDatum datum) {
        if (datum == null) {
            return false;
        }
        // Empty and null count as the same: empty to empty is no change, any switch between empty
        // and non-empty is a change, and otherwise values are compared with equals.
        if (TextUtils.isEmpty(datum.dataValue) && TextUtils.isEmpty(mLastValue)) {
            return false;
        }
        if (TextUtils.isEmpty(datum.dataValue) && !TextUtils.isEmpty(mLastValue)) {
            return true;
        }
        if (!TextUtils.isEmpty(datum.dataValue) && TextUtils.isEmpty(mLastValue)) {
            return true;
        }
        if ((datum.dataValue != null) && (!datum.dataValue.equals(mLastValue))) {
            return true;
        }
        return false;
    }

    @Override
    public void onNothingSelected() {
        // do nothing
    }

    @Override
    public ArrayList<String> getDependedElementsIDs() {
        return mDefinition.dependedDefinitions;
    }

    @Override
    public String getID() {
        return mDefinition.comboDefinition.id;
    }

    @Override
    public void onBindingChanged(ComboDefinition parentDefinition, String bindingFilterValue, String selectedValue) {
        timesAnyBindingParentHasChanged++;
        SpinnerParams spinnerParams = mDefinition.getSpinnerParams();
        String bindingFilter;
        // For example, column cust_id with value O'Neil gives cust_id='O''Neil'; an empty value or
        // a missing filter column clears the filter to null.
        if (TextUtils.isEmpty(bindingFilterValue) || TextUtils.isEmpty(mDefinition.comboDefinition.bindingFilterColumn)) {
            bindingFilter = null;
        } else {
            // single quotes are doubled so the value stays inside the SQL literal
            bindingFilter = mDefinition.comboDefinition.bindingFilterColumn + "='" + bindingFilterValue.replace("'", "''") + "'";
        }
        spinnerParams.bindingFilter = bindingFilter;
        resolveQueryParams(spinnerParams, mDataResolver);
        mSpinner.setData(spinnerParams);
        // The user-change flag is reset before the handler hears that the contents changed and
        // before any selected value is reapplied.
        changedByUser = false;
        onComboContentsChangedBecauseOfBinding(parentDefinition.id, this);
        if (selectedValue != null) {
            mSpinner.setValue(selectedValue);
        }
        // The empty-parent rule runs only when neither setReadOnly nor the definition has locked
        // the combo.
        if (allowedToChangeReadOnlyState()) {
            emptyParentDisable(bindingFilter);
        }
    }

    /**
     * With disabledOnEmptyParent, the combo is read-only exactly while the filter is null;
     * otherwise it takes the definition's fixed isReadOnly.
     */
    private void emptyParentDisable(String bindingFilter) {
        if (mDefinition.comboDefinition.disabledOnEmptyParent) {
            changeInnerReadOnlyState(bindingFilter == null);
        } else {
            changeInnerReadOnlyState(mDefinition.isReadOnly);
        }
    }

    private boolean allowedToChangeReadOnlyState() {
        return !readOnlySetFromOuterSource && !getDefinition().isReadOnly;
    }

    /**
     * Also records the flag, so later binding changes leave the state alone until
     * setReadOnly(false) is called.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        changeInnerReadOnlyState(readOnly);
        readOnlySetFromOuterSource = readOnly;
    }

    private void changeInnerReadOnlyState(boolean readOnly) {
        super.setReadOnly(readOnly);
    }

    /**
     * Refreshes each query param's resolvedValue in place from the details view resolver.
     */
    private void resolveQueryParams(SpinnerParams params, DataResolver dataResolver) {
        for (ComboQueryParam param : params.queryParams) {
            param.resolvedValue = dataResolver.resolveData(param.value);
        }
    }

    @Override
    public String getDataColumn() {
        if (mDefinition == null || mDefinition.comboDefinition == null || mDefinition.comboDefinition.dataColumn == null) {
            return null;
        }
        return mDefinition.comboDefinition.dataColumn;
    }

    @Override
    public Object getValue() {
        return mValue == null ? null : mValue.dataValue;
    }

    @Override
    public void updateData(CursorRow contextRow) {
        super.updateData(contextRow);
        setupSpinner();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The value is saved under "spinnerValue" in the parent's bundle, or in a new bundle if
        // the parent saved nothing.
        Bundle bundle = (Bundle) super.onSaveInstanceState();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putParcelable("spinnerValue", mValue);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        if (state instanceof Bundle) {
            Bundle bundle = ((Bundle) state);
            SpinnerDatum datum = bundle.getParcelable("spinnerValue");
            // The restored value is applied on the UI thread after a 10 ms delay, not during this
            // call.
            AsyncThread.Start(t -> {
                t.delay(10);
                t.runOnUi(() -> {
                    if (datum != null) {
                        mSpinner.setValue(datum.dataValue);
                    }
                });
            });
        }
    }

    @Override
    public void setValue(String value) {
        // mValue changes only when the spinner returns a datum with a display value; otherwise the
        // previous selection stays, and the required marker shows while there is no data value.
        SpinnerDatum selected = mSpinner.setValue(value);
        if (selected != null && selected.displayValue != null) {
            mValue = selected;
        }

        showRequired(mValue == null || mValue.dataValue == null);

    }

    @Override
    public void clearValue() {
        mValue = mSpinner.clearValue();
        showRequired(true);
    }


    @Override
    public void setContext(Context context) {
        super.setContext(context);
        mSpinner.setContext(context);
    }

    public int getDataCount() {
        if (mSpinner != null) {
            // With showEmptyValue, the spinner's extra empty entry is not counted, so 6 spinner
            // entries give 5.
            return mDefinition.comboDefinition.showEmptyValue ? mSpinner.getCount() - 1 : mSpinner.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public boolean shouldResetInitialValue() {
        // True once binding changes have arrived at least as often as there are binding parents,
        // for example after 2 calls with 2 parents.
        return this.timesAnyBindingParentHasChanged >= this.mDefinition.getBindingParents().length;
    }

}
