/*
 * Date search item whose spinner offers fixed presets and a custom period. Choosing a preset sends
 * the parent a filter change built from its tag. Choosing the period entry opens a start date
 * picker, then an end date picker, and sends a range filter built from both dates. Cancelling
 * either picker returns the spinner to its first entry and sends the no-selection filter. The
 * value stored and restored is the spinner position.
 */
package gr.dorbeno.sfa.ui.search.view.items;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.ui.search.itemdefinitions.items.DateSearchItemDefinition;
import gr.dorbeno.sfa.ui.search.view.CustomSearchView;
import gr.dorbeno.sfa.ui.views.datepicker.DatePickerFragment;
import gr.dorbeno.sfa.ui.views.spinner.GenericFilterSpinner;
import gr.dorbeno.sfa.utils.date.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateSearchItemView extends SearchItemView implements AdapterView.OnItemSelectedListener {

    /**
     * Tags are turned into strings and passed to the definition's getFilterChange, so they
     * identify each entry apart from its position in the list.
     */
    public static final int PERIOD      = 895;
    public static final int TOMORROW    = 874;
    public static final int TODAY       = 377;
    public static final int YESTERDAY   = 238;
    public static final int THIS_WEEK   = 951;
    public static final int THIS_MONTH  = 598;
    public static final int NO_SELECTION = 953;

    private final DateSearchItemDefinition mDefinition;
    private GenericFilterSpinner      mSpinner;

    public DateSearchItemView(Context context, DateSearchItemDefinition definition,
                              CustomSearchView parent) {
        super(context, parent);
        mDefinition = definition;
        initialize();
    }

    private void initialize() {

        inflate(getContext(), R.layout.search_itemview_date, this);

        TextView textView = findViewById(R.id.search_item_title);
        textView.setText(mDefinition.caption);

        mSpinner = findViewById(R.id.search_item_date);
        mSpinner.setOnItemSelectedEvenIfUnchangedListener(this);

        // The order of these adds sets the positions: 0 NO_SELECTION, 1 TODAY, 2 TOMORROW, 3
        // YESTERDAY, 4 THIS_WEEK, 5 THIS_MONTH, 6 PERIOD. Stored values are these positions, so
        // reordering changes what a saved value selects.
        List<StringWithTag> dates = new ArrayList<>();

        // Only the label passes through Localization; the tag that drives the filter stays fixed.
        dates.add(new StringWithTag(Localization.INSTANCE.translate("<Χωρίς επιλογή>"), NO_SELECTION));
        dates.add(new StringWithTag(Localization.INSTANCE.translate("Σήμερα"), TODAY));
        dates.add(new StringWithTag(Localization.INSTANCE.translate("Αύριο"), TOMORROW));
        dates.add(new StringWithTag(Localization.INSTANCE.translate("Χθες"), YESTERDAY));
        dates.add(new StringWithTag(Localization.INSTANCE.translate("Αυτή την εβδομάδα"), THIS_WEEK));
        dates.add(new StringWithTag(Localization.INSTANCE.translate("Αυτό το μήνα"), THIS_MONTH));

        dates.add(new StringWithTag(Localization.INSTANCE.translate("Περίοδος"), PERIOD));

        ArrayAdapter<StringWithTag> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item,
                                                                 dates);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner.setAdapter(adapter);
    }

    @Override
    public String getCurrentValue() {

        return String.valueOf(mSpinner.getSelectedItemPosition());
    }

    @Override
    public void setValue(String value) {
        // Unlike the combo item there is no fallback: a null or non-numeric value makes parseInt
        // throw NumberFormatException out of this method.
        mSpinner.setSelection(Integer.parseInt(value));
    }

    @Override
    public void clearValue() {
        mSpinner.setSelection(0);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // The adapter holds StringWithTag items, so the cast recovers the tag behind the label
        // that is shown.
        StringWithTag stringWithTag = (StringWithTag) parent.getItemAtPosition(position);

        // With no parent nothing happens, not even the pickers. Because onPeriodSelected and
        // onDialogCancel are only reached from inside this branch, their use of mParent also sees
        // a non-null value.
        if (mParent != null) {

            if (stringWithTag.tag == PERIOD) {

                // A two-slot array lets the nested anonymous listeners fill it: slot 0 holds the
                // start date and slot 1 the end date.
                final Date[] selectedDate = new Date[2];

                final DatePickerFragment dateDialog = DatePickerFragment.getInstance(DateTimeUtils.DateMode.DATE,
                                                                                                    Calendar.getInstance()
                                                                                                        .getTime());
                // The date listener is attached only inside the ready callback, after the fragment
                // reports it is ready, and not right after getInstance.
                dateDialog.setOnDialogFragmentReadyCallback(new DatePickerFragment.OnDialogFragmentReadyCallback() {

                    @Override
                    public void onDialogFragmentReady() {

                        dateDialog.setOnDatePickedListener(new DatePickerFragment.DatePickedListener() {

                            @Override
                            public void onDatePicked(Date date) {

                                selectedDate[0] = date;

                                // The end picker is created and shown only after a start date is
                                // picked, so the range is always chosen start first. Both pickers
                                // open on the current time.
                                final DatePickerFragment endDateDialog = DatePickerFragment.getInstance(DateTimeUtils.DateMode.DATE,
                                                                                                                     Calendar.getInstance()
                                                                                                                         .getTime());

                                endDateDialog.setOnDialogFragmentReadyCallback(new DatePickerFragment.OnDialogFragmentReadyCallback() {

                                    @Override
                                    public void onDialogFragmentReady() {

                                        endDateDialog.setOnDatePickedListener(new DatePickerFragment.DatePickedListener() {

                                            @Override
                                            public void onDatePicked(Date date) {

                                                selectedDate[1] = date;

                                                // Both dates are formatted with the pattern
                                                // yyyy-MM-dd'T'HH:mm:ss before they go to the
                                                // definition's range filter.
                                                onPeriodSelected(DateTimeUtils.formatDate(selectedDate[0],
                                                                                          "yyyy-MM-dd'T'HH:mm:ss"),
                                                                 DateTimeUtils.formatDate(selectedDate[1],
                                                                                          "yyyy-MM-dd'T'HH:mm:ss"));

                                            }

                                            @Override
                                            public void onCancelSelected() {
                                                onDialogCancel();
                                            }

                                        });
                                    }

                                });

                                // getContext must be a FragmentActivity here and at the first
                                // picker; any other context makes the cast throw
                                // ClassCastException.
                                endDateDialog.show(((FragmentActivity) getContext())
                                                     .getSupportFragmentManager());

                            }

                            @Override
                            public void onCancelSelected() {
                                onDialogCancel();
                            }

                        });
                    }

                });
                dateDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager());

            } else {
                mParent.itemFilterChanged(mDefinition.getFilterChange(String.valueOf(stringWithTag.tag)));
            }
        }
    }

    private void onPeriodSelected(String startDate, String endDate) {

        mParent.itemFilterChanged(mDefinition.getSpecificDateFilterChange(String.valueOf(startDate), String.valueOf(endDate)));
    }


    private void onDialogCancel() {

        // Position 0 is the NO_SELECTION entry, so the spinner shows the same state as the filter
        // sent next.
        mSpinner.setSelection(0);
        mParent.itemFilterChanged(mDefinition.getFilterChange(String.valueOf(NO_SELECTION)));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * A spinner entry that pairs a shown label with its tag. toString returns only the label
     * because ArrayAdapter displays each item's toString.
     */
    static class StringWithTag {

        public String string;
        int tag;

        StringWithTag(String stringPart, int tagPart) {
            string = stringPart;
            tag = tagPart;
        }

        @Override
        public String toString() {
            return string;
        }

    }
}
