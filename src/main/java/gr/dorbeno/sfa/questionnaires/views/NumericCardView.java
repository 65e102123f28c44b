/*
 * Question card with a numeric text field; the typed text is parsed into a number to form the
 * answer.
 */
package gr.dorbeno.sfa.questionnaires.views;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.Nullable;

import gr.dorbeno.sfa.questionnaires.QuestionDBInfo;
import gr.dorbeno.sfa.ui.AppTheme;
import gr.dorbeno.sfa.utils.ValueUtils;

public class NumericCardView extends QuestionCardView {

    private EditText response;

    public NumericCardView(Context context, QuestionDBInfo question) {
        super(context);
        initialize(context, question.getDescription());
    }

    @Override
    protected void setFieldContent(Context context) {
        response = new EditText(context);
        response.setTextColor(AppTheme.Colors.getForeground());

        int padding = AppTheme.Dimensions.getPadding();
        response.setPadding(padding, padding, padding, padding);

        // Sets the keyboard to number input, but setAnswer can still put any text in the field.
        response.setInputType(InputType.TYPE_CLASS_NUMBER);
        cardContentLayout.addView(response);
    }

    @Nullable
    @Override
    public Object getAnswer() {
        // An empty field reads as null rather than zero.
        if(response.getText().length() == 0){
            return null;
        }
        // The text is parsed with ValueUtils.floatFromObject, so the value passes through float
        // precision.
        float value = ValueUtils.floatFromObject(response.getText().toString());
        int truncatedValue = (int) value;

        return truncatedValue == value ? truncatedValue : value;
    }

    @Override
    public void setAnswer(@Nullable Object value) {
        // Null clears the field; any other value is shown as its toString text.
        if(value != null){
            response.setText(value.toString());
        } else {
            response.setText(null);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        response.setEnabled(!readOnly);
    }
}
