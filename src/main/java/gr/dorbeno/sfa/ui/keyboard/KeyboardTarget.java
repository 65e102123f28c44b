/*
 * Abstract field that the overlay keyboard types into: subclasses expose their current text,
 * accept new values and can tell one registered listener when their value changes.
 */
package gr.dorbeno.sfa.ui.keyboard;

import gr.dorbeno.sfa.ui.keyboard.parsing.FastInputInfo;

public abstract class KeyboardTarget {
    private ValueChangedListener mListener;

    public abstract String getId();

    public abstract FastInputInfo getFastInputInfo();

    public abstract String getCurrentText();

    public abstract void setValueFromKeyboard(String value);

    /**
     * Only one listener is kept; a new call replaces the previous one. OverlayKeyboard registers
     * itself here from setTarget.
     */
    public void setValueChangedListener(ValueChangedListener listener) {
        mListener = listener;
    }

    /**
     * Does nothing when no listener is set.
     */
    protected void reportValueChangedToKeyboard() {
        if (mListener != null) {
            mListener.onKeyboardTargetValueChanged();
        }
    }

    public interface ValueChangedListener {
        void onKeyboardTargetValueChanged();
    }
}
