package gr.dorbeno.sfa.ui.comboitemshandler;

import gr.dorbeno.sfa.ui.views.spinner.SpinnerDatum;

/**
 * Receives user-driven value changes of a combo.
 */
public interface ComboValueChangedListener {
    /**
     * Callback when the value of a combo changes (user interaction)
     * @param callerCombo the combo whose value changed
     * @param selectedValue the new value selected in the combo
     */
    void onComboValueChanged(ComboElement callerCombo, SpinnerDatum selectedValue);
}
