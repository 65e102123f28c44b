/*
 * Shows a single date, time or date-time value in a text field, keeps it as a Date, and reports it
 * to the details view as a yyyy-MM-dd'T'HH:mm:ss string. The value comes from an initial-value
 * expression or from the context row's data column. It can also be derived from another
 * DateItemWidget, the binding parent, plus a minute or working-day offset. The widget registers
 * itself as its parent's binding listener, so a date picked in the parent recomputes this one
 * through onBindingValueChanged. Tapping an editable field opens a date picker, and validate
 * compares the two resolved sides of a condition as calendars in the widget's date mode.
 */
package gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.ui.detailsview.DetailsView;
import gr.dorbeno.sfa.ui.detailsview.definition.DetailViewMode;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.DateItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget;
import gr.dorbeno.sfa.ui.views.datepicker.DatePickerFragment;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.childids.ChildIDsHandler;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.CustomDataBrowser;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.date.DateTimeExtKt;
import gr.dorbeno.sfa.utils.date.DateTimeUtils;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DateItemWidget extends DetailItemWidget implements BindingValueChangedListener {

    /**
     * Maps the name "mText" to the runtime id given to the text layout in initialize.
     */
    ChildIDsHandler mIDsHandler;
    //region Fields
    public DateItemDefinition mDefinition;
    /**
     * Becomes true after the first updateValueFromBinding call, in its finally block, so the
     * EDIT-mode capture of the offset from the loaded value happens only once.
     */
    boolean firstTimeChangeFromBinding;
    /**
     * The single dependent widget notified when the user picks a date here; setBindingListener
     * replaces any earlier one.
     */
    BindingValueChangedListener mBindingListener;
    /**
     * Checked in this order by validate, which takes the first operator found anywhere in the
     * condition. Two-character operators come before "=", ">" and "<", so "a>=b" splits into "a"
     * and "b" rather than matching ">" with a right side of "=b".
     */
    private final List<String> validationOperators = Arrays.asList(">=", "<=", "!=", "<>", "=", ">", "<");
    private final DateTimeUtils.DateMode mDateMode;
    private TextInputLayout mText;
    /**
     * The stored value, or null when nothing has been resolved or picked; getValue formats it and
     * updateDateText displays it.
     */
    private Date mDateValue;
    //endregion

    public DateItemWidget(Context context, DateItemDefinition definition, CursorRow row, DetailsView parentView) {
        super(context, row, parentView);
        mDefinition = definition;
        // Parsed once from the definition; it drives the prettified text, the picker mode and the
        // pattern validate parses with.
        mDateMode = DateTimeUtils.DateMode.fromString(mDefinition.dateMode);
        initialize();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_detailitem_date;
    }

    /**
     * The text layout gets the widget's view id before the value is set. The touch listener is
     * attached last, after the read-only state is applied.
     */
    private void initialize() {
        mText = findViewById(R.id.date_item_value);
        mText.setHint(getCaption());
        mIDsHandler = new ChildIDsHandler();

        mText.setId(mViewId);
        mIDsHandler.set("mText", mText.getId());

        setInitialValue();

        setReadOnly(mDefinition.isReadOnly);

        mText.getEditText().setOnTouchListener(this::viewTouched);
    }

    /**
     * A non-blank initial value is resolved as an expression against the context row; otherwise
     * the data column is read. The base class is told the widget is initialized afterwards in both
     * cases.
     */
    private void setInitialValue() {
        if (!StringExtKt.isNullOrBlank(mDefinition.initialValue)) {
            setValue(true, mDefinition.initialValue, false);
        } else {
            setValue(true, mDefinition.data, true);
        }
        super.initialized();
    }

    /**
     * During initial building, a bound widget first takes its value from the parent and subscribes
     * to it; the expression below may still overwrite that value. With retrieveFromRow, a row
     * lacking the trimmed column leaves the current value untouched. Without it, the resolved
     * result is stored as initialValue, or null when nothing usable resolved.
     */
    private void setValue(boolean fromInitialUIBuilding, String expression, boolean retrieveFromRow) {
        if (fromInitialUIBuilding && mDefinition.bindingParentItem != null) {
            // First fill the value from the binding parent.
            updateValueFromBinding(mParentView);
            // Now listen for value changes.
            mParentView.getBindingEntity(mDefinition.bindingParentItem).setBindingListener(this);
        }
        if (retrieveFromRow) {
            String col = DataBindingResolver.trimColumn(expression);
            if (mContextRow.contains(col)) {
                retrieveAndSetValue(expression);
            }
        } else {
            initialValue = retrieveAndSetValue(expression);
        }
    }

    /**
     * Resolves against the context row with an empty default. Null, empty and the literal "NaN"
     * count as no value and return null without touching the display.
     */
    private String retrieveAndSetValue(String expression) {
        String value = DataBindingResolver.resolve(expression, new RowColumnBrowser(mContextRow), "");
        if (value != null && !value.equals("NaN") && !value.isEmpty()) {
            // The raw text is set first, but displayAndStoreValue then replaces it with the
            // prettified form.
            mText.getEditText().setText(value);
            displayAndStoreValue(value);
            return value;
        }
        return null;
    }

    /**
     * A purely numeric string, after trimming, goes to getCalendarFromTS with its seconds zeroed.
     * Anything Long.parseLong rejects lands in the catch and is parsed as a formatted date string
     * instead.
     */
    private void displayAndStoreValue(String value) {
        try {
            Calendar c = DateTimeUtils.getCalendarFromTS(Long.parseLong(value.trim()));
            // The seconds are removed from the calendar.
            c.set(Calendar.SECOND, 0);
            mDateValue = c.getTime();
        } catch (Exception e) {
            mDateValue = DateTimeUtils.getDateFromFormattedString(value);
        }

        updateDateText();

        EditText et = mText.getEditText();
        // The required marker follows whether the field's text is empty after updateDateText has
        // written it.
        showRequired(et == null || et.getText() == null || et.getText().toString().trim().isEmpty());
    }

    @Override
    protected void updateViewId(int newId) {
        mText.setId(newId);
    }

    @Override
    public void updateData(CursorRow row) {
        super.updateData(row);

        // A new row reloads the value from the data column; passing false skips rebinding, so the
        // parent listener is not registered again.
        setValue(false, mDefinition.data, true);
    }

    /**
     * Retrieves the reference to its parent, gets the parent's date and adds the minute difference
     * (or the working days difference). Then sets it and updates its display.
     */
    private void updateValueFromBinding(DetailsView parentView) {
        try {
            if (mDefinition.bindingParentItem == null) {
                return;
            }

            DateItemWidget parentWidget = parentView.getBindingEntity(mDefinition.bindingParentItem);

            // In EDIT mode the first call keeps the loaded date: it reloads it from the row and
            // records its distance from the parent as minuteDif, so later parent changes keep that
            // gap. Example: parent 10:00 and this 11:30 give minuteDif 90; moving the parent to
            // 12:00 later sets this to 13:30.
            if (mDefinition.mode == DetailViewMode.EDIT && !firstTimeChangeFromBinding) {
                firstTimeChangeFromBinding = true;
                setValue(false, mDefinition.data, true);
                if (mDateValue != null && parentWidget != null && parentWidget.mDateValue != null) {

                    // Both times are cut to whole minutes before subtracting, so seconds do not
                    // affect the offset; the result is narrowed to int.
                    long timeDiffMinutes = mDateValue.getTime() / 60000L - parentWidget.mDateValue.getTime() / 60000L;
                    mDefinition.minuteDif = (int) timeDiffMinutes;
                }
                return;
            }

            if (parentWidget != null && parentWidget.mDateValue != null) {
                // A dayDif of 0 uses the stored minuteDif. Otherwise the offset is daysToMinutes
                // of what goWorkingDaysForward returns for the parent date and dayDif.
                int diffMinutes = (mDefinition.dayDif == 0) ? mDefinition.minuteDif : DateTimeUtils.daysToMinutes(DateTimeUtils.goWorkingDaysForward(parentWidget.mDateValue, mDefinition.dayDif));

                Calendar c = Calendar.getInstance();
                c.setTime(parentWidget.mDateValue);
                c.add(Calendar.MINUTE, diffMinutes);
                // Seconds are zeroed, as in displayAndStoreValue, so derived and loaded values
                // line up on whole minutes.
                c.set(Calendar.SECOND, 0);
                mDateValue = c.getTime();
                updateDateText();
            }

        } finally {
            // Runs on every exit, including the early returns, so any call marks the first binding
            // change as done.
            firstTimeChangeFromBinding = true;
        }
    }

    /**
     * A null date shows "-" and reports a null value for the data column. Otherwise the prettified
     * text is shown and the formatted string is passed to onValueChanged.
     */
    private void updateDateText() {
        String formatted = null;
        String pretty = "-";
        if (mDateValue != null) {
            pretty = DateTimeUtils.prettify(mDateValue, mDateMode);
            formatted = DateTimeUtils.formatDate(mDateValue, "yyyy-MM-dd'T'HH:mm:ss");
        }
        EditText et = mText.getEditText();
        et.setText(pretty);
        onValueChanged(this, mDefinition.data, formatted);
    }

    @Override
    protected boolean viewTouched(View view, MotionEvent event) {
        // Only the finger-up of a touch on an editable field opens the picker, seeded with the
        // current date, and the event is then consumed. Any other event goes to the base handling.
        if (!isReadOnly() && event.getAction() == MotionEvent.ACTION_UP) {
            DatePickerFragment picker = DatePickerFragment.getInstance(mDateMode, mDateValue);
            picker.setOnDatePickedListener(new DatePickerFragment.DatePickedListener() {
                @Override
                public void onDatePicked(Date date) {
                    mDateValue = date;
                    updateDateText();
                    // Only a date picked here notifies the dependent. A value recomputed from a
                    // parent does not call its own mBindingListener, so each pick propagates one
                    // level.
                    if(mBindingListener != null) {
                        mBindingListener.onBindingValueChanged();
                    }
                }

                @Override
                public void onCancelSelected() {
                    // Do nothing
                }
            });
            // The current activity from SFA must be an AppCompatActivity for this cast.
            picker.show(((AppCompatActivity) SFA.getActivity()).getSupportFragmentManager());
            return true;
        }
        return super.viewTouched(view, event);
    }

    @Override
    public ItemDefinition getDefinition() {
        return mDefinition;
    }

    @Override
    public void clearValue() {
        /* Empty body */
    }

    @Override
    public String getDataColumn() {
        return mDefinition.data;
    }

    @Override
    public Object getValue() {
        // Uses the same format updateDateText reports, with no time-zone part; returns null when
        // no date is stored.
        return mDateValue != null ? DateTimeUtils.formatDate(mDateValue, "yyyy-MM-dd'T'HH:mm:ss") : null;
    }

    /**
     * Stores the date without refreshing the text or notifying any listener.
     */
    public void setDateValue(Date dateTime) {
        mDateValue = dateTime;
    }

    @Override
    public void onBindingValueChanged() {
        // Called by the parent widget after a date is picked there.
        updateValueFromBinding(getParentView());
    }

    public void setBindingListener(BindingValueChangedListener listener) {
        mBindingListener = listener;
    }

    @Override
    public void setValue(String value) {
        // Do nothing
    }

    @Override
    protected String validate(String conditionString, Map<String, String> valuesMap) {
        // The generic failure message, also returned when an exception is caught below.
        String localizedError = Localization.INSTANCE.translate("Η επικύρωση του πεδίου %s απέτυχε", getCaption());
        try {
            Object obj = getValue();
            String value = obj == null ? null : obj.toString();

            // Returns null for a pass and a message for a failure. A missing value fails only when
            // the item is required; otherwise it passes without evaluating the condition.
            if (getDefinition().isRequired && value == null) {
                return Localization.INSTANCE.translate("Δεν ήταν δυνατή η επίλυση των τιμών για την επικύρωση του %s", getCaption());
            }

            if (value == null) {
                return null;
            }

            String operator = null;
            String left = null;
            String right = null;
            for (String op : validationOperators) {
                int index = conditionString.indexOf(op);
                if (index != -1) {
                    operator = op;
                    left = conditionString.substring(0, index);
                    right = conditionString.substring(index + operator.length());
                    break;
                }
            }

            // A condition with no recognised operator passes.
            if (operator == null) {
                return null;
            }

            // Side expressions can refer to this widget's own value under the key "value" and to
            // each entry of valuesMap.
            CustomDataBrowser customDataBrowser = new CustomDataBrowser();
            customDataBrowser.addValue("value", value);
            for (Map.Entry<String, String> e : valuesMap.entrySet()) {
                customDataBrowser.addValue(e.getKey(), e.getValue());
            }

            String resolvedLeft = DataBindingResolver.resolveEverything(left, customDataBrowser, DataBindingResolver.ResultOutput.Silent);
            String resolvedRight = DataBindingResolver.resolveEverything(right, customDataBrowser, DataBindingResolver.ResultOutput.Silent);

            // If either side fails to resolve, the resolve-error message is returned rather than
            // the generic one.
            if (resolvedLeft == null || resolvedRight == null) {
                return Localization.INSTANCE.translate("Δεν ήταν δυνατή η επίλυση των τιμών για την επικύρωση του %s", getCaption());
            }

            Calendar leftDate = Calendar.getInstance();
            Calendar rightDate = Calendar.getInstance();;


            // Both sides are parsed with the pattern of the widget's mode, so a DATE widget
            // compares yyyy-MM-dd strings without time of day.
            switch(mDateMode) {
                case DATE:
                    leftDate.setTime(DateTimeExtKt.toDate(resolvedLeft, "yyyy-MM-dd"));
                    rightDate.setTime(DateTimeExtKt.toDate(resolvedRight, "yyyy-MM-dd"));
                    break;
                case TIME:
                    leftDate.setTime(DateTimeExtKt.toDate(resolvedLeft, "HH:mm:ss"));
                    rightDate.setTime(DateTimeExtKt.toDate(resolvedRight, "HH:mm:ss"));
                    break;
                case DATETIME:
                    leftDate.setTime(DateTimeExtKt.toDate(resolvedLeft, "yyyy-MM-dd'T'HH:mm:ss"));
                    rightDate.setTime(DateTimeExtKt.toDate(resolvedRight, "yyyy-MM-dd'T'HH:mm:ss"));
                    break;
            }

            // Example: with ">=" and both sides resolving to the same day in DATE mode, equals
            // holds and the result is null, a pass.
            switch (operator) {
                case ">":
                    return leftDate.after(rightDate) ? null : localizedError;
                case "<":
                    return leftDate.before(rightDate) ? null : localizedError;
                case ">=":
                    return leftDate.after(rightDate) || leftDate.equals(rightDate) ? null : localizedError;
                case "<=":
                    return leftDate.before(rightDate) || leftDate.equals(rightDate) ? null : localizedError;
                case "=":
                    return leftDate.equals(rightDate) ? null : localizedError;
                case "!=":
                case "<>":
                    return leftDate.equals(rightDate) ? localizedError : null;
                default:
                    return Localization.INSTANCE.translate("Παρακαλώ ελέγξτε τη σύνταξη της επικύρωσης του %s", getDefinition().name);
            }
        } catch (Exception e) {
            // Parsing or resolving failures are reported and fall through to the generic message.
            ErrorReporter.reportError(e);
        }
        return localizedError;
    }
}
