/*
 * Abstract base for one field of a details screen. It inflates the subclass's layout, keeps the
 * value last marked as saved so that unsaved edits can be reported, and combines three read-only
 * sources that also decide whether the required marker shows. Subclasses supply the definition,
 * value and layout. When a subclass calls onValueChanged, the change goes to registered listeners,
 * then to a FragmentMediator host context, then to sibling widgets of the parent DetailsView that
 * declare themselves bound to this one. A tap on a read-only widget runs the definition's
 * telephone or place action.
 */
package gr.dorbeno.sfa.ui.detailsview.itemwidgets;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.details.FragmentMediator;
import gr.dorbeno.sfa.ui.detailsview.DetailsView;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.MirrorField;
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.MirrorFieldQuery;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.actions.ActionType;
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.actions.DetailActionExecutor;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public abstract class DetailItemWidget extends ConstraintLayout {

    /**
     * Both views are looked up by fixed ids in the inflated layout, so each subclass layout has to
     * contain them; setRequired calls setVisibility on mRequired without a null check.
     */
    protected final View mRequired;
    protected final View mSeparator;
    /**
     * Set to true on the widget whose value changed, in onValueChanged; nothing here sets it back
     * to false.
     */
    public boolean hasChangedAtLeastOnce = false;
    protected Context mContext;
    protected CursorRow mContextRow;
    protected DetailActionExecutor mActionExecutor;
    protected int mViewId;
    protected String initialValue;
    protected DetailsView mParentView;
    protected ArrayList<ValueChangedListener> mListenerList = new ArrayList<>();
    /**
     * Baseline for isChanged, captured by initialized() and saved(); it stays null if the value
     * was null at that moment or if neither method was called.
     */
    private String savedValue;
    private boolean initialized = false;
    protected boolean mEditable = true;
    /**
     * Last flag passed to setRequired, kept so that setReadOnly can re-evaluate the marker after
     * the read-only state changes.
     */
    private boolean mRequiredShown = false;
    /**
     * Null until the first setReadOnly call, which captures the definition's isReadOnly; after
     * that it replaces the definition flag in isReadOnly, and only an override call changes it.
     */
    private Boolean orgReadOnly = null;
    private boolean mReadOnly = false;

    public DetailItemWidget(Context context, CursorRow row, DetailsView parent) {
        super(context);
        mContext = context;
        mContextRow = row;
        mActionExecutor = new DetailActionExecutor(mContext);
        mParentView = parent;

        // Inflation has to happen before the findViewById lookups below. getLayoutId is overridden
        // by subclasses and runs from this constructor, so it executes before the subclass's own
        // fields are initialized.
        inflate(getContext(), getLayoutId(), this);

        mRequired = findViewById(R.id.detail_item_required);
        mSeparator = findViewById(R.id.detail_item_sep);
        // A freshly generated id; onRestoreInstanceState may replace it with the id saved earlier.
        mViewId = View.generateViewId();
    }

    public abstract ItemDefinition getDefinition();

    public abstract String getDataColumn();

    public void showRequired(boolean show) {
        setRequired(show);
    }

    public void addOnValueChangedListener(ValueChangedListener onValueChangedListener) {
        mListenerList.add(onValueChangedListener);
    }

    public abstract Object getValue();

    public abstract void setValue(String value);

    protected abstract int getLayoutId();

    /**
     * Unlike showRequired, this also writes the flag into the definition, so the definition check
     * in setRequired agrees with the argument.
     */
    public void forceRequired(boolean required) {
        getDefinition().isRequired = required;
        setRequired(required);
    }

    protected void setRequired(boolean required) {
        mRequiredShown = required;
        // The marker shows only when all three hold: the caller's flag, the definition's
        // isRequired, and a widget that is not read-only. For example, forceRequired(true) on a
        // read-only widget stores mRequiredShown as true but keeps the marker gone until a later
        // setReadOnly call re-runs this while the widget is editable.
        if (required && getDefinition().isRequired && !isReadOnly()) {
            mRequired.setVisibility(VISIBLE);
        } else {
            mRequired.setVisibility(GONE);
        }
    }

    public abstract void clearValue();

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * On a read-only widget, every touch event is consumed and the action fires on ACTION_UP;
     * returning false leaves an editable widget's touch handling to the caller.
     */
    protected boolean viewTouched(View v, MotionEvent event) {
        if (isReadOnly()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                actionClick();
            }
            return true;
        }
        return false;
    }

    protected void initialized() {
        initialized = true;
        savedValue = getValue() == null ? null : getValue().toString();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void gotPermission(int requestCode, String permission, boolean granted) {

    }

    /**
     * A null or blank expression skips validate and yields null; otherwise the result of validate
     * is returned, and the base implementation also returns null.
     */
    public final String hasValidValue(Map<String, String> valueMap) {
        String validationExpr = getDefinition().validation;
        if (StringExtKt.isNullOrBlank(validationExpr)) {
            return null;
        }
        return validate(validationExpr, valueMap);
    }

    protected String validate(String validationExpr, Map<String, String> valueMap) {
        return null;
    }

    /**
     * Runs in this order: listeners, then the host mediator, then bound sibling widgets, then the
     * origin is flagged as changed and the required marker is recomputed from newValue.
     */
    protected void onValueChanged(DetailItemWidget widget, String oldValue, String newValue) {
        for (ValueChangedListener lis : mListenerList) {
            lis.onValueChanged(widget, oldValue, newValue);
        }
        if (getContext() instanceof FragmentMediator) {
            ((FragmentMediator) getContext()).valueChanged(oldValue, newValue);
        }
        checkForValueBoundWidgets(widget, newValue);
        widget.hasChangedAtLeastOnce = true;
        // A blank newValue asks for the marker and a non-blank one clears it, still subject to the
        // other conditions in setRequired.
        showRequired(StringExtKt.isNullOrBlank(newValue));
    }

    protected void onComboContentsChangedBecauseOfBinding(String filteredBy, DetailItemWidget dependantWidget) {
        for (ValueChangedListener lis : mListenerList) {
            lis.onComboContentsChangedBecauseOfBinding(filteredBy, dependantWidget);
        }
    }

    /**
     * Notifies each widget of the parent view whose isBoundToWidget accepts origin; without a
     * parent view, nothing is notified.
     */
    private void checkForValueBoundWidgets(DetailItemWidget origin, String newValue) {
        if (getParentView() != null) {
            for (DetailItemWidget w : getParentView().getWidgets()) {
                if (w.isBoundToWidget(origin)) {
                    w.onBoundWidgetValueChanged(origin, newValue);
                }
            }
        }
    }

    public boolean isBoundToWidget(DetailItemWidget widget) {
        return false;
    }

    public void onBoundWidgetValueChanged(DetailItemWidget boundWidget, String currentValue) {
        //Implement binding of other widget here
    }

    /**
     * The old value passed on is the definition's data string, not the widget's current value.
     */
    public void onReferencedValueChanged(String currentValue) {
        onValueChanged(this, getDefinition().data, currentValue);
    }

    public void updateData(CursorRow row) {
        mContextRow = row;
    }

    public DetailsView getParentView() {
        return mParentView;
    }

    public void setReadOnly(final boolean readOnly) {
        setReadOnly(readOnly, false);
    }

    /**
     * A non-override call changes mReadOnly only while the captured definition flag is false, so a
     * widget whose definition is read-only stays read-only. For example, with a read-only
     * definition, setReadOnly(false) changes nothing, while setReadOnly(false, true) clears both
     * flags, leaving mEditable to decide.
     */
    public void setReadOnly(final boolean readOnly, boolean override) {
        if (orgReadOnly == null) {
            orgReadOnly = getDefinition().isReadOnly;
        }

        if (override) {
            orgReadOnly = readOnly;
            mReadOnly = readOnly;
        } else {
            if (!orgReadOnly) {
                mReadOnly = readOnly;
            }
        }
        // Re-applies the last requested marker state, since the read-only state may now differ.
        showRequired(mRequiredShown);
    }

    public void saved() {
        savedValue = getValue() == null ? null : getValue().toString();
    }

    /**
     * True when exactly one of the two strings is null, or both are non-null and differ. For
     * example, saved "5" and current "5" give false, while saved null and current "" give true.
     */
    public boolean isChanged() {
        String currentValue = getValue() == null ? null : getValue().toString();
        return (currentValue == null && savedValue != null)
                || (currentValue != null && savedValue == null)
                || (currentValue != null && !currentValue.equals(savedValue));
    }

    /**
     * Any one of three sources makes the widget read-only: setReadOnly, the definition's flag as
     * captured or overridden by setReadOnly, or setCurrentEditableState(false).
     */
    public boolean isReadOnly() {
        return mReadOnly || (orgReadOnly != null ? orgReadOnly : getDefinition().isReadOnly) || !mEditable;
    }

    public void setCurrentEditableState(boolean editable) {
        mEditable = editable;
    }

    public void fillActionExecutorValues() {
    }

    public String getName() {
        ItemDefinition definition = getDefinition();
        return definition != null ? definition.name : "-";
    }

    /**
     * The subclass hook fills the executor values first; action types other than TELEPHONE and
     * PLACE do nothing after that.
     */
    protected void actionClick() {
        ActionType action = ActionType.fromString(getDefinition().actionType);
        if (action != ActionType.NONE) {
            fillActionExecutorValues();
            if (action == ActionType.TELEPHONE) {
                mActionExecutor.makeCall();
            } else if (action == ActionType.PLACE) {
                mActionExecutor.navigateToPlace();
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Wraps the superclass state together with the view id so the id survives view recreation.
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putInt("mViewId", mViewId);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable("superState");
            int viewId = bundle.getInt("mViewId");
            // Only a non-negative id is applied, and updateViewId then lets the subclass push it
            // into its own views.
            if (viewId >= 0) {
                mViewId = viewId;
                updateViewId(mViewId);
            }
            // The unwrapped superclass state is passed up; a state that is not a Bundle passes
            // through unchanged.
            state = superState;
        }
        super.onRestoreInstanceState(state);
    }

    protected abstract void updateViewId(int viewId);

    protected String getCaption() {
        ItemDefinition def = getDefinition();
        String caption = null;
        // Order of preference: varCaption resolved against the current row, then the static
        // caption, then the definition name; a null resolution falls through to the next choice.
        if (def.varCaption != null) {
            String res = DataBindingResolver.resolve(def.varCaption, new RowColumnBrowser(mContextRow), null);
            if (res != null) {
                caption = res;
            }
        }
        if (caption == null) {
            caption = def.caption;
        }
        return caption == null ? def.name : caption;
    }

    /**
     * Returns one query per mirror field, each carrying the current value; when the value is null
     * the list is empty.
     */
    public Collection<MirrorFieldQuery> getMirrorFieldQueries() {
        ArrayList<MirrorFieldQuery> queries = new ArrayList<>();
        for (MirrorField field : getDefinition().mirrorFields) {
            if (getValue() != null) {
                queries.add(new MirrorFieldQuery(field, getValue()));
            }
        }
        return queries;
    }

    public interface ValueChangedListener {
        void onValueChanged(DetailItemWidget origin, String oldValue, String newValue);

        void onComboContentsChangedBecauseOfBinding(String filteredBy, DetailItemWidget dependantWidget);
    }

}
