/*
 * Controls the required, add-new and read-only parts of one detail item widget. A caller first
 * runs setup, then chains the set*ID and add*View calls to register view ids. Later show* calls
 * look those ids up inside the widget and toggle visibility. While the item is read-only, a tap on
 * its caption or value starts a telephone or place action through the widget's executor.
 */
package gr.dorbeno.sfa.ui.detailsview.itemwidgets;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import gr.dorbeno.sfa.ui.detailsview.itemwidgets.actions.ActionType;
import gr.dorbeno.sfa.utils.UIUtils;

import java.util.ArrayList;

public class AttributesHandler implements View.OnClickListener {

    private TextView mRequiredIndicator;
    private TextView mReadOnlyText;
    private TextView mReadOnlyValue;
    private ImageButton mAddNewButton;
    private DetailItemWidget mWidget;
    /**
     * Both id lists are created only in setup, so any add*View call made before setup fails with a
     * NullPointerException.
     */
    private ArrayList<Integer> mNormalViewIDs;
    private ArrayList<Integer> mReadOnlyViewIDs;

    /**
     * Must come first, since every other builder method looks views up through mWidget.
     */
    public AttributesHandler setup(DetailItemWidget widget){
        mWidget = widget;
        mNormalViewIDs = new ArrayList<>();
        mReadOnlyViewIDs = new ArrayList<>();
        return this;
    }
    public AttributesHandler setRequiredID(int resId){
        // Each set*ID call keeps whatever findViewById returns, so an id missing from the widget
        // leaves that field null, and the matching show method then does nothing.
        mRequiredIndicator = mWidget.findViewById(resId);
        return this;
    }

    public AttributesHandler setAddNewViewID(int resId){
        mAddNewButton = mWidget.findViewById(resId);
        return this;
    }

    public AttributesHandler setReadonlyCaptionID(int resId){
        mReadOnlyText = mWidget.findViewById(resId);
        // Both read-only views act as click targets and forward to onClick below.
        mReadOnlyText.setOnClickListener(this);
        return this;
    }
    public AttributesHandler setReadonlyValueID(int resId){
        mReadOnlyValue = mWidget.findViewById(resId);
        mReadOnlyValue.setOnClickListener(this);
        return this;
    }


    public AttributesHandler addNormalView(int resId) {
        mNormalViewIDs.add(resId);
        return this;
    }

    public AttributesHandler addReadOnlyView(int resId) {
        mReadOnlyViewIDs.add(resId);
        return this;
    }

    public void setValues(String caption, String value) {
        if (mReadOnlyText != null) {
            mReadOnlyText.setText(caption);
        }
        if (mReadOnlyValue != null) {
            mReadOnlyValue.setText(value);
        }
    }

    public void showRequiredUI(boolean show) {
        if ( mRequiredIndicator == null){return;}
        UIUtils.setVisibility( mRequiredIndicator,show);
    }

    public void showAddNewUI(boolean show) {
        if (mAddNewButton == null){return;}
        UIUtils.setVisibility(mAddNewButton, show);
    }

    public void showReadOnlyUI(boolean show) {
        // Visibility changes only when both read-only views were registered; otherwise neither
        // list is touched.
        if ((mReadOnlyText == null) || (mReadOnlyValue == null)){
            return;
        }
        // The two lists swap states: show=true hides the normal views with GONE and shows the
        // read-only ones, and show=false does the reverse. Ids not found in the widget are
        // skipped.
        for (Integer normalViewID : mNormalViewIDs) {
            View normalView = mWidget.findViewById(normalViewID);
            if (normalView == null) continue;
            if (show) {
                normalView.setVisibility(View.GONE);
            } else {
                normalView.setVisibility(View.VISIBLE);
            }
        }
        for (Integer readOnlyViewID : mReadOnlyViewIDs) {
            View readOnlyView = mWidget.findViewById(readOnlyViewID);
            if (readOnlyView == null) continue;
            if (show) {
                readOnlyView.setVisibility(View.VISIBLE);
            } else {
                readOnlyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Works like showReadOnlyUI, except that with show=true the read-only views become INVISIBLE,
     * so they keep their layout space without being drawn.
     */
    public void showReadOnlyInvisible(boolean show) {
        if ((mReadOnlyText == null) || (mReadOnlyValue == null)) {
            return;
        }
        for (Integer normalViewID : mNormalViewIDs) {
            View normalView = mWidget.findViewById(normalViewID);
            if (normalView == null) continue;
            if (show) {
                normalView.setVisibility(View.GONE);
            } else {
                normalView.setVisibility(View.VISIBLE);
            }
        }
        for (Integer readOnlyViewID : mReadOnlyViewIDs) {
            View readOnlyView = mWidget.findViewById(readOnlyViewID);
            if (readOnlyView == null) continue;
            if (show) {
                readOnlyView.setVisibility(View.INVISIBLE);
            } else {
                readOnlyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks on an editable item are ignored; an action runs only when the definition is
        // read-only and names an action type other than NONE.
        if (!mWidget.getDefinition().isReadOnly){
            return;
        }
        ActionType actionType = ActionType.fromString(mWidget.getDefinition().actionType);
        if (actionType == ActionType.NONE) {
            return;
        }
        // The executor is filled before it is used, so the call or navigation gets the widget's
        // current values.
        mWidget.fillActionExecutorValues();
        if (actionType == ActionType.TELEPHONE) {
            mWidget.mActionExecutor.makeCall();
        } else if (actionType == ActionType.PLACE){
            mWidget.mActionExecutor.navigateToPlace();
        }
    }
}
