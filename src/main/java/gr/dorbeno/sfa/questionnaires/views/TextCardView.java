/*
 * Question card whose answer is free text typed into an edit field.
 */
package gr.dorbeno.sfa.questionnaires.views;

import android.content.Context;
import android.widget.EditText;

import androidx.annotation.Nullable;

import gr.dorbeno.sfa.questionnaires.QuestionDBInfo;
import gr.dorbeno.sfa.ui.AppTheme;

public class TextCardView extends QuestionCardView {

    private EditText response;

    public TextCardView(Context context, QuestionDBInfo question) {
        super(context);
        initialize(context, question.getDescription());
    }


    @Override
    protected void setFieldContent(Context context) {
        response = new EditText(context);
        response.setTextColor(AppTheme.Colors.getForeground());

        int padding = AppTheme.Dimensions.getPadding();
        response.setPadding(padding, padding, padding, padding);

        cardContentLayout.addView(response);
    }

    @Nullable
    @Override
    public Object getAnswer() {
        // Never null: an untouched field returns an empty string, unlike the numeric card's null.
        return response.getText().toString();
    }

    @Override
    public void setAnswer(@Nullable Object value) {
        // Null clears the field; other values are shown as their toString text.
        if(value != null){
            response.setText(value.toString());
        } else {
            response.setText(null);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Disabling the field prevents typing while its text stays shown.
        response.setEnabled(!readOnly);
    }
}
