/*
 * Base card for questionnaire questions. Every constructor styles the card and builds a vertical
 * content layout holding a title view. Subclasses then call initialize with a title, which runs
 * their setFieldContent to add the answer widget below the title and then sets the title text.
 * getAnswer, setAnswer and setReadOnly do nothing here and are overridden per answer type.
 */
package gr.dorbeno.sfa.questionnaires.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import gr.dorbeno.sfa.ui.AppTheme;

public abstract class QuestionCardView extends CardView {

    protected LinearLayout cardContentLayout;
    private TextView titleView;

    public QuestionCardView(Context context) {
        super(context);
        initialize(context);
    }

    public QuestionCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public QuestionCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(@NonNull Context context) {
        setCardBackgroundColor(AppTheme.Colors.getPanel());
        // Content padding is 12 raw pixels, while the outer margin comes from the theme.
        setContentPadding(12, 12, 12, 12);
        setUseCompatPadding(true);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int padding = AppTheme.Dimensions.getMargin();
        // The bottom margin is zero, so cards stacked in a column are separated only by the next
        // card's top margin.
        layoutParams.setMargins(padding, padding, padding, 0);

        setLayoutParams(layoutParams);

        initializeCardContent(context);
    }

    private void initializeCardContent(@NonNull Context context) {
        cardContentLayout = new LinearLayout(context);
        cardContentLayout.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        titleView.setTextColor(AppTheme.Colors.getForeground());

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        cardContentLayout.addView(titleView);
        addView(cardContentLayout);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Must run after the base constructor, since setFieldContent adds views to cardContentLayout.
     * A subclass that reads its own fields in setFieldContent has to assign them before calling
     * this.
     */
    protected void initialize(@NonNull Context context, String title) {
        setFieldContent(context);
        setTitle(title);
    }

    @Nullable
    public Object getAnswer() {
        return null;
    }
    public void setAnswer(@Nullable Object value) { }

    protected abstract void setFieldContent(Context context);

    public void setReadOnly(boolean readOnly) {
    }
}
