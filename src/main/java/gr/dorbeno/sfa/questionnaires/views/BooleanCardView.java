/*
 * Question card that answers with an on/off switch, reporting 1 when checked and 0 otherwise.
 */
package gr.dorbeno.sfa.questionnaires.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.Nullable;

import gr.dorbeno.sfa.questionnaires.QuestionDBInfo;
import gr.dorbeno.sfa.utils.KeyboardUtils;
import gr.dorbeno.sfa.utils.ValueUtils;

public class BooleanCardView extends QuestionCardView {

    private Switch mSwitch;

    public BooleanCardView(Context context, QuestionDBInfo question) {
        super(context);
        initialize(context, question.getDescription());
    }

    @Override
    protected void setFieldContent(Context context) {
        mSwitch = new Switch(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mSwitch.setLayoutParams(layoutParams);

        // Tapping the switch hides any open soft keyboard through KeyboardUtils.
        mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(context, view);
            }
        });
        cardContentLayout.addView(mSwitch);
    }

    @Nullable
    @Override
    public Object getAnswer() {
        // Always returns a number and never null, so an untouched switch reads as 0.
        return mSwitch.isChecked() ? 1 : 0 ;
    }

    @Override
    public void setAnswer(@Nullable Object value) {
        // A non-null value is turned into text and read with ValueUtils.getBool. Null leaves the
        // switch unchecked.
        if(value != null){
            mSwitch.setChecked(ValueUtils.getBool(value.toString()));
        } else {
            mSwitch.setChecked(false);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Disabling the switch blocks changes while its current state stays shown.
        mSwitch.setEnabled(!readOnly);
    }
}
