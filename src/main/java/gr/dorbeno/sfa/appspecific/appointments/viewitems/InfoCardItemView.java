/*
 * A single full-width row of an info card: text with an optional start icon tinted to
 * colorOnBackground. The text uses colorSecondary when the row is actionable, and the row is
 * hidden when empty unless its definition sets showWhenEmpty. setDefinition must be called before
 * updateUI, because checkEmptyValue reads mDefinition.
 */
package gr.dorbeno.sfa.appspecific.appointments.viewitems;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.parsers.infocard.DetailInfoDefinition;
import gr.dorbeno.sfa.ui.utils.IconUtils;
import gr.dorbeno.sfa.utils.ContextExtKt;

public class InfoCardItemView extends AppCompatTextView {

    private DetailInfoDefinition mDefinition;

    public InfoCardItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public InfoCardItemView(Context context) {
        super(context, null, R.style.TextAppearance_MaterialComponents_Subtitle1);
        initialize();
    }

    /**
     * Uses the same padding dimension for all four sides and for the gap between icon and text.
     */
    private void initialize() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = (int) getContext().getResources().getDimension(R.dimen.padding);
        setCompoundDrawablePadding(padding);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * The text is set before the colour because isActionable, and therefore getForeColor, depends
     * on the current text for navigate, phone, email and browser rows.
     */
    public void updateUI(String data) {
        setText(data);
        setTextColor(getForeColor());
        checkEmptyValue();
    }

    /**
     * When no drawable is found for the icon name, the start drawable is cleared. The one-argument
     * updateUI used on refresh leaves the icon unchanged.
     */
    public void updateUI(String data, String icon) {
        Drawable drawable = IconUtils.getIconFromName(getContext(), icon);
        if (drawable != null) {
            drawable.setColorFilter(new PorterDuffColorFilter(ContextExtKt.getAttrColor(getContext(), R.attr.colorOnBackground), PorterDuff.Mode.SRC_ATOP));
        }
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        updateUI(data);
    }

    private void checkEmptyValue() {
        if (!mDefinition.showWhenEmpty && TextUtils.isEmpty(getText())) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    public void setDefinition(DetailInfoDefinition definition) {
        mDefinition = definition;
    }

    private int getForeColor() {
        return ContextExtKt.getAttrColor(getContext(), isActionable() ? R.attr.colorSecondary : R.attr.colorOnBackground);
    }

    public DetailInfoDefinition getDefinition() {
        return mDefinition;
    }

    public String getTextAsString() {
        return getText().toString();
    }

    /**
     * appointment-status rows are always actionable, navigate/phone/email/browser rows only when
     * their trimmed text is non-empty, command rows only when an action is set, and any other type
     * is not actionable.
     */
    public boolean isActionable() {
        if (mDefinition == null) {
            return false;
        }
        if (mDefinition.actionType.equals("")) {
            return false;
        }
        switch (mDefinition.actionType) {
            case "appointment-status":
                return true;
            case "navigate":
            case "phone":
            case "email":
            case "browser":
                return !getText().toString().trim().equals("");
            case "command":
                return mDefinition.action != null;
            default:
                return false;
        }
    }
}
