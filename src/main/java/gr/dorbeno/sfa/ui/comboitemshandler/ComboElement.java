/*
 * Contract that lets ComboItemsHandler find a combo by ID, pass it a parent combo's new value, and
 * signal when all combos are ready.
 */
package gr.dorbeno.sfa.ui.comboitemshandler;

import java.util.ArrayList;

public interface ComboElement {
    String getID();

    ComboDefinition getComboDefinition();

    void onBindingChanged(ComboDefinition parentSpinnerDefinition, String filterValue,
                          String initialValue);

    boolean shouldResetInitialValue();

    ArrayList<String> getDependedElementsIDs();

    void onAllReady();
}
