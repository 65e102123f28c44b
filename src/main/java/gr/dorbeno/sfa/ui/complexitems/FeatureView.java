/*
 * Builds, for one ItemFeature, a titled row of toggle buttons, one per option, and adds it to the
 * given parent layout rather than to this view. The buttons act as a single-choice group: checking
 * one restyles it, records its text in selection and unchecks the others, and each uncheck
 * restores that button's default look. Every actual change of a button's checked state calls the
 * FeatureListener once. setSelection follows the same path by checking the matching button.
 */
package gr.dorbeno.sfa.ui.complexitems;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.utils.ContextExtKt;

import java.util.ArrayList;

public class FeatureView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    ArrayList<ToggleButton> featureToggleButtons = new ArrayList<>();
    /**
     * Holds one default background per button, in the same order as featureToggleButtons, so an
     * index found in one list fits the other.
     */
    private final ArrayList<Drawable> defaultBackgrounds = new ArrayList<>();
    private ColorStateList defaultTextColors;
    Context mContext;
    String selection;
    private final FeatureListener mListener;

    public FeatureView(Context context, ItemFeature feature, LinearLayout parentLayout, FeatureListener listener) {
        super(context);
        mContext = context;
        mListener = listener;

        LinearLayout childFeatureLayout = new LinearLayout(mContext);
        childFeatureLayout.setOrientation(LinearLayout.VERTICAL);

        TextView featureTitleTV = new TextView(mContext);
        childFeatureLayout.addView(featureTitleTV);
        featureTitleTV.setText(feature.getTitle());

        LinearLayout featureBtnsLayout = new LinearLayout(mContext);
        featureBtnsLayout.setOrientation(LinearLayout.HORIZONTAL);

        for (final String option : feature.getOptions()) {

            final ToggleButton button = new ToggleButton(mContext);
            button.setTag(option);

            featureToggleButtons.add(button);
            defaultBackgrounds.add(button.getBackground());
            // Overwritten on every pass, so it ends up holding the last button's text colours,
            // which are then restored on any button that is unchecked.
            defaultTextColors = button.getTextColors();
            button.setOnCheckedChangeListener(this);
            button.setText(option);
            button.setTextOn(option);
            button.setTextOff(option);

            featureBtnsLayout.addView(button);
        }

        childFeatureLayout.addView(featureBtnsLayout);


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.weight = 1;
        // Weight 1 and centred gravity take effect when the parent layout sits inside a
        // LinearLayout.
        parentLayout.setLayoutParams(lp);

        parentLayout.addView(childFeatureLayout);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            buttonView.setBackgroundColor(ContextExtKt.getAttrColor(getContext(), R.attr.colorSecondary));
            buttonView.setTextColor(Color.WHITE);
            // Selection is set before the others are unchecked, so their uncheck calls, whose text
            // differs, leave it alone.
            selection = buttonView.getText().toString();

            //make sure only one is selected
            for (ToggleButton toggleButton : featureToggleButtons) {
                if (!toggleButton.equals(buttonView)) {
                    toggleButton.setChecked(false); //will trigger this method but with !isChecked
                }
            }
            mListener.onFeatureChanged();
        } else {
            // Example: with A checked, checking B first sets selection to B. Unchecking A then
            // lands here, restores A's default background and colours, keeps selection as B and
            // notifies the listener. B's own branch then notifies again.
            int index = featureToggleButtons.indexOf(buttonView);
            buttonView.setBackground(defaultBackgrounds.get(index));
            buttonView.setTextColor(defaultTextColors);
            // clear the selection only when the current one is the button being unchecked
            if (buttonView.getText().toString().equals(selection)) {
                selection = null;
            }
            mListener.onFeatureChanged();
        }
    }


    public String getSelection() {
        return selection;
    }

    /**
     * Checks each button whose text equals value; if none matches, nothing changes and selection
     * keeps its old value.
     */
    public void setSelection(String value) {
        for (ToggleButton toggleButton : featureToggleButtons) {
            if (toggleButton.getText().equals(value)) {
                toggleButton.setChecked(true);
            }
        }
    }

    interface FeatureListener {
        void onFeatureChanged();
    }

}
