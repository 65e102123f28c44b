/*
 * Edit command that takes a number chosen in a number picker, keeps it as a BigDecimal and signals
 * completion so the caller can read the picked value as the order total.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.ui.views.numberpicker.NumberPickerFragment;
import gr.dorbeno.sfa.utils.store.Store;

import java.math.BigDecimal;

public class OrderChangeTotalValueCommand extends EditValueCommand implements NumberPickerFragment.NumberPickedListener {
    public static final String TAG = "changetotalvalue";
    private BigDecimal mNumber;

    OrderChangeTotalValueCommand(CustomViewCommandDefinition customViewCommandDefinition) {
        super(customViewCommandDefinition, null, null);
    }

    @Override
    public void execute(CursorRow cursorRow, Store store) {
        super.execute(cursorRow, store);
    }

    @Override
    public void onNumberPicked(double number) {
        this.mNumber = new BigDecimal(number);
        // The value is stored before completion is signalled, so code reacting to it can already
        // read getOrderTotalValue.
        triggerOnFinished();
    }

    public BigDecimal getOrderTotalValue() {
        // Null until a number has been picked; each later pick replaces it.
        return mNumber;
    }
}
