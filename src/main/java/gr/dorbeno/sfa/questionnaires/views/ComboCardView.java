/*
 * Question card for picking one option from the question's group options. The field is a text view
 * whose hint is the group title. Tapping it opens a ComboPickerFragment built from the option
 * values as ids and the titles as labels, and the picked item becomes the current selection and
 * its name is shown. setAnswer restores a selection by matching option titles.
 */
package gr.dorbeno.sfa.questionnaires.views;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import gr.dorbeno.sfa.questionnaires.QuestionDBInfo;
import gr.dorbeno.sfa.questionnaires.QuestionnaireAnswerOption;
import gr.dorbeno.sfa.ui.AppTheme;
import gr.dorbeno.sfa.ui.views.combopicker.ComboItem;
import gr.dorbeno.sfa.ui.views.combopicker.ComboPickerFragment;
import gr.dorbeno.sfa.ui.views.combopicker.DefaultComboItem;
import gr.dorbeno.sfa.utils.ColorExtKt;

import java.util.ArrayList;

public class ComboCardView extends QuestionCardView {

    private final QuestionDBInfo mQuestion;
    private ComboItem mCurrentSelection;
    private TextView mOptionText;

    public ComboCardView(Context context, QuestionDBInfo question) {
        super(context);
        // Assigned before initialize because setFieldContent, run from there, reads the group
        // title from it.
        mQuestion = question;
        initialize(context, question.getDescription());
    }

    @Override
    protected void setFieldContent(Context context) {
        mOptionText = new TextView(context);
        int padding = AppTheme.Dimensions.getPadding();
        mOptionText.setPadding(padding, padding, padding, padding);
        mOptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP,  18);
        mOptionText.setHint(mQuestion.getGroupTitle());
        mOptionText.setHintTextColor(ColorExtKt.withAlpha(AppTheme.Colors.getForeground(), 100));
        mOptionText.setTextColor(AppTheme.Colors.getForeground());

        mOptionText.setOnClickListener(view -> showOptions());
        cardContentLayout.addView(mOptionText);
    }

    private void showOptions() {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();

        for (QuestionnaireAnswerOption option : mQuestion.getGroupOptions()) {
            ids.add(option.getValue());
            titles.add(option.getTitle());
        }

        // The card's context must be a FragmentActivity, since the cast used to reach its fragment
        // manager throws otherwise.
        ComboPickerFragment fragment = ComboPickerFragment.getInstance(null, ids, titles);
        fragment.setOnValuePickedListener(value -> {
            mCurrentSelection = value;
            mOptionText.setText(value.getName());
        }).show(((FragmentActivity)getContext()).getSupportFragmentManager());
    }

    @Nullable
    @Override
    public Object getAnswer() {
        // Returns the selected item's name, or null when nothing has been picked or restored.
        return mCurrentSelection != null ? mCurrentSelection.getName() : null;
    }

    @Override
    public void setAnswer(@Nullable Object value) {
        // The previous selection is cleared first, so null or a title matching no option leaves
        // the card empty. The loop does not stop at a match, so when several options share a title
        // the last one wins.
        mCurrentSelection = null;
        mOptionText.setText(null);
        if (value != null) {
            for (QuestionnaireAnswerOption option : mQuestion.getGroupOptions()) {
                if (option.getTitle().equals(value)) {
                    mCurrentSelection = new DefaultComboItem(option.getValue(), option.getTitle());
                    mOptionText.setText(option.getTitle());
                }
            }
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        mOptionText.setEnabled(!readOnly);
    }
}
