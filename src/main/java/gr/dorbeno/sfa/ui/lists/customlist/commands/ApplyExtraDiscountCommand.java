/*
 * Lets the user pick a number for a row column and, when the command definition enables the extra
 * discount, turns the gap between the row's MixedValue and that number into new discount
 * percentages on every item in the store. execute validates the definition and the row, then opens
 * a number picker. The picker calls back onNumberPicked, which spreads the difference evenly and
 * rewrites each item's DiscountPercent. It also records each item's previous percentage under its
 * store key for getResult.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.ui.views.numberpicker.NumberPickerFragment;
import gr.dorbeno.sfa.utils.NumberExtKt;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.store.Store;
import gr.dorbeno.sfa.utils.store.StoreItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ApplyExtraDiscountCommand extends ListItemCommand implements NumberPickerFragment.NumberPickedListener {

    public static final String TAG = "applyextradiscount";
    /**
     * Nothing in this class clears the map, so a later application overwrites entries with the
     * percentages current at that time.
     */
    private final HashMap<String, Double> initialDiscounts = new HashMap<>();

    ApplyExtraDiscountCommand(CustomViewCommandDefinition command) {
        super(command);
    }

    @Override
    public void execute(CursorRow data, Store store) {
        super.execute(data, store);

        if (StringExtKt.isNullOrBlank(mCommand.column)) {
            ErrorReporter.reportError(new Exception(
                    Localization.INSTANCE.translate(
                            "Η ιδιότητα %s πρέπει να οριστεί στην εντολή %s",
                            "'column'", "'editvalue'"
                    )), true);
            return;
        }
        if (!mData.contains(mCommand.column)) {
            ErrorReporter.reportError(new Exception(
                    "Column '" + mCommand.column + "' was not found"), true);
            return;
        }

        // Only the value type "number" is accepted, in any letter case; a blank type or any other
        // type is reported and stops here.
        if (StringExtKt.isNullOrBlank(mCommand.valueType) || !mCommand.valueType.equalsIgnoreCase("number")) {
            ErrorReporter.reportError(new Exception(
                    "Invalid value-type '" + mCommand.valueType + "'"), true);
            return;
        }

        if (mCommand.valueType.equalsIgnoreCase("number")) {
            final AppCompatActivity activity = SFA.getActivity();
            if (activity == null) {
                return;
            }
            NumberPickerFragment.getInstance(mData.getDouble(mCommand.column),mCommand.column)
                    .setOnNumberPickedListener(this)
                    .show(activity.getSupportFragmentManager());
        }
    }

    @Override
    public void onNumberPicked(double newValue) {
        // With the flag off, the picked value is dropped: nothing is stored, no refresh is flagged
        // and listeners get no finished notice.
        if (mCommand.applyExtraDiscount) {
            double mixedValue = NumberExtKt.doubleFromObject(mData.get("MixedValue"));
            applyDiscount(mixedValue, newValue);
            mRequiresRefresh = true;
            triggerOnFinished();
        }
    }

    private void applyDiscount(double mixedValue, double newValue) {
        // This difference is the whole amount to spread; e.g. MixedValue 100 and a picked 90 give
        // 10. The picked value passes through a float conversion first, so it carries float
        // precision.
        double sumDiscount = mixedValue - NumberExtKt.floatFromObject(newValue);

        ArrayList<StoreItem> list = mStore.getStoredItems();
        // Every stored item takes an equal share, whatever its size: the 10 above over 2 items is
        // 5 each. With no items the loop body never runs.
        double discountPerItem = sumDiscount / list.size();
        for (StoreItem storeItem : list) {
            StoreItemData item = storeItem.getData();
            double totalPriceAfterDiscount = NumberExtKt.doubleFromObject(item.get("totalprice")) - discountPerItem;
            double totalPriceWithoutDiscount = NumberExtKt.doubleFromObject(item.get("Price")) * NumberExtKt.doubleFromObject(item.get("quantity"));
            double initialDiscount = NumberExtKt.doubleFromObject(item.get("DiscountPercent"));
            // The old percentage is recorded before the zero check below, so items whose discount
            // is left alone still appear in the result.
            initialDiscounts.put(item.get(mStore.getKey()).toString(), initialDiscount);
            item.get(mStore.getKey());
            // Example: Price 10, quantity 5 (50 before discount) and totalprice 45 less a share of
            // 5 gives 40, so the new discount is (50-40)*100/50 = 20. A zero price or quantity
            // leaves the item's discount as it is.
            if (totalPriceWithoutDiscount == 0) {
                continue;
            }
            double newDiscount = (totalPriceWithoutDiscount - totalPriceAfterDiscount) * 100 / totalPriceWithoutDiscount;
            mStore.change(storeItem, "DiscountPercent", newDiscount, true);
        }
    }

    /**
     * Returns the live map, which gets entries only once onNumberPicked has run with the flag on.
     */
    public HashMap<String, Double> getResult() {
        return initialDiscounts;
    }
}
