/*
 * Question card for choosing a date. Tapping the text field hides the keyboard and shows a
 * DateTimePickerView inside an AlertDialog. When a date is picked, the dialog closes and the date,
 * formatted as yyyy-MM-dd, becomes both the shown text and the answer string.
 */
package gr.dorbeno.sfa.questionnaires.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import gr.dorbeno.sfa.questionnaires.QuestionDBInfo;
import gr.dorbeno.sfa.ui.AppTheme;
import gr.dorbeno.sfa.ui.views.datepicker.DateTimePickerView;
import gr.dorbeno.sfa.utils.ColorExtKt;
import gr.dorbeno.sfa.utils.KeyboardUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeCardView extends QuestionCardView {

    private TextView dateTime;
    private String mSelectedDateValue;

    public DateTimeCardView(Context context, QuestionDBInfo question) {
        super(context);
        initialize(context, question.getDescription());
    }


    @Override
    protected void setFieldContent(Context context) {
        dateTime = new TextView(context);

        int padding = AppTheme.Dimensions.getPadding();
        dateTime.setPadding(padding, padding, padding, padding);
        dateTime.setTextSize(TypedValue.COMPLEX_UNIT_SP,  18);
        dateTime.setHint("Select Date/Time");
        dateTime.setHintTextColor(ColorExtKt.withAlpha(AppTheme.Colors.getForeground(), 100));
        dateTime.setTextColor(AppTheme.Colors.getForeground());

        dateTime.setOnClickListener(new View.OnClickListener() {
            // Kept in the listener so the date callback can dismiss it. It is assigned before
            // show, and the picker can only report a choice once the dialog is shown, so it is set
            // by then.
            AlertDialog dialog;
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(context, view);
                Date now = new Date();

                // The picker always opens at the current time, not at a previously chosen date.
                DateTimePickerView datePickerView = new DateTimePickerView(context, now);

                datePickerView.setOnDateSelectedListener(calendar -> {
                    dialog.dismiss();
                    // Only year, month and day are kept, so any time of day chosen is dropped from
                    // the answer.
                    String selectedDateValue = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
                    DateTimeCardView.this.dateTime.setText(selectedDateValue);
                    mSelectedDateValue = selectedDateValue;
                });

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setView(datePickerView);

                dialog = dialogBuilder.create();
                dialog.show();

            }
        });

        cardContentLayout.addView(dateTime);
    }

    @Nullable
    @Override
    public Object getAnswer() {
        return mSelectedDateValue;
    }

    @Override
    public void setAnswer(@Nullable Object value) {
        if(value != null) {
            // Stores the value's text as given, without reformatting, and shows it. Null clears
            // both the answer and the field.
            mSelectedDateValue = value.toString();
        } else {
            mSelectedDateValue = null;
        }
        dateTime.setText(mSelectedDateValue);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        dateTime.setEnabled(!readOnly);
    }
}
