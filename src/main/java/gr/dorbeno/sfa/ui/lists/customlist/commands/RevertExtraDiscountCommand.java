/*
 * Restores each entry's DiscountPercent in the store from a map of saved discounts, after checking
 * the command's column and value type. The map is supplied through setInitialDiscounts and is
 * emptied as it is applied. A second run therefore changes nothing until a new map is set.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.Store;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RevertExtraDiscountCommand extends ListItemCommand {
    public static final String TAG = "revertextradiscount";
    /**
     * Maps store keys to the discount percent to write back for each.
     */
    private HashMap<String, Double> initialDiscounts = new HashMap<>();

    RevertExtraDiscountCommand(CustomViewCommandDefinition command) {
        super(command);
    }

    @Override
    public void execute(CursorRow rowData, Store sfaDocItems) {
        super.execute(rowData, sfaDocItems);

        if (StringExtKt.isNullOrBlank(mCommand.column)) {
            ErrorReporter.reportError(new Exception(Localization.INSTANCE.translate("Η ιδιότητα %s πρέπει να οριστεί" +
                    " στην εντολή %s", "'column'", "'editvalue'")), true);
            return;
        }

        if (!mData.contains(mCommand.column)) {
            ErrorReporter.reportError(new Exception("Column '" + mCommand.column + "' was not found"), true);
            return;
        }

        // Only a 'number' value type with revertExtraDiscount set does any work. A 'number' type
        // with the flag off returns without refreshing or finishing.
        if (!StringExtKt.isNullOrBlank(mCommand.valueType) && mCommand.valueType.equalsIgnoreCase("number")) {
            if (mCommand.valueType.equalsIgnoreCase("number") && mCommand.revertExtraDiscount) {
                revertExtraDiscount();
                mRequiresRefresh = true;
                triggerOnFinished();
            }
        } else {
            ErrorReporter.reportError(new Exception("Invalid value-type '" + mCommand.valueType + "'"), true);
        }
    }

    private void revertExtraDiscount() {
        Iterator<Map.Entry<String, Double>> it = initialDiscounts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String,Double> entry = it.next();
            String key = entry.getKey();
            Double discount = entry.getValue();
            mStore.change(key, "DiscountPercent", discount, true);
            // Removing through the iterator avoids a ConcurrentModificationException. It also
            // empties the map passed to setInitialDiscounts, since that map is held by reference.
            it.remove();
        }
    }

    public void setInitialDiscounts(HashMap<String, Double> initialDiscounts) {
        this.initialDiscounts = initialDiscounts;
    }
}
