package gr.dorbeno.sfa.documents.order

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.documents.DocumentChecker
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.documents.utils.OrderDataSet
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.isTrue
import gr.dorbeno.sfa.utils.store.Store
import gr.dorbeno.sfa.db.cursor.CursorRow
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale
import org.joda.time.DateTime

class OrderChecker : DocumentChecker() {

    fun orderShouldCheckBalance(params: List<PassedParamForCommand>): Boolean {
        // Only a parameter whose value reads as true turns the balance check on; an absent
        // parameter or a null value means no check.
        return params.firstOrNull { it.name.equals("checkRemainingBalance", ignoreCase = true) }?.value?.let { value -> value.lowercase(Locale.ENGLISH).isTrue() }
            ?: false
    }

    fun checkOrderBalance(params: List<PassedParamForCommand>, store: OrderStore): Boolean {
        if (!orderShouldCheckBalance(params)) {
            return true
        }

        // Rows without data are skipped rather than failing the check.
        val lines = store.getStoredItems().mapNotNull { it.data.mData }

        if (itemsWithNotEnoughBalance(lines).isNotEmpty()) {
            return false
        }

        return true
    }

    /**
     * Checks if the provided order lines contain items with insufficient remaining balance and returns their item codes.
     *
     * This function analyzes the given list of order lines to identify items that have quantity exceeding their remaining balance.
     * It groups lines by item ID, calculates the total ordered quantity for each item, and compares it against the `checkedBalance`.
     * Items where the ordered quantity exceeds the checked balance are considered to have insufficient balance.
     *
     * @param lines The list of order lines to analyze.
     * @return A list of item codes for items that have insufficient remaining balance. If all items have sufficient balance, an empty list is returned.
     */
    fun itemsWithNotEnoughBalance(lines: List<CursorRow>): List<String> = lines
        .filterNot { it.getInt("ItemNature") == 2 }
        .groupBy { it.getString("ItemId") }
        .map { itemGroup ->
            val itemCode = itemGroup.value.firstOrNull()?.getString("Code") ?: "Unknown"
            // Quantities are summed per item across all its lines, so an item split over several
            // lines is checked by its combined quantity, e.g. 3 + 4 = 7 against a balance of 5
            // fails.
            val totalQuantity = itemGroup.value.sumOf { line -> line.getBigDecimal("QuantityUnit1", line.getInt("muDecimals1")).toDouble() }
            // A missing balance becomes -1, and the filter below drops negative balances, so items
            // without a checked balance are never reported.
            val checkedBalance = itemGroup.value.firstOrNull()?.getDouble("checkedBalance") ?: -1.0
            Triple(itemCode, totalQuantity, checkedBalance)
        }
        .asSequence()
        .filter { (_, totalQuantity, checkedBalance) ->
            checkedBalance >= 0 && totalQuantity > checkedBalance
        }
        .map(OrderCheckerItemsWithNotEnoughBalanceFilteredLinesClosure2)
        .toList()

    fun isContractValid(header: CursorRow, data: CursorRow): Boolean {
        // With no contract or company on the order there is nothing to check, so the contract is
        // treated as valid.
        val contractId = header.getString("o.ContractId") ?: return true
        val companyId = data.getString("CompanyId") ?: return true
        val now = DateTime()
        var contractEndDate = now
        // Any failure while reading the contract falls back to the current date.
        try {
            SFA.getDBHelper().use { dbHelper ->
                dbHelper.readableDatabase.use { db ->
                    db.rawQuery("Select EndDate From Contracts  where CompanyId = ? AND ContractId = ?", arrayOf(companyId, contractId)).use { cursor ->
                        if (cursor != null && cursor.moveToFirst()) {
                            contractEndDate = DateTime.parse(cursor.getString(cursor.getColumnIndexOrThrow("EndDate")))
                        }
                    }
                }
            }
        } catch (ex: Throwable) {
            contractEndDate = now
        }

        // A missing contract row, a parse failure or any database error leaves the end date at
        // "now", which is not before now, so the contract counts as valid.
        return !contractEndDate.isBefore(now)
    }

    /**
     * Checks the completeness of information required for fuel order documentation.
     *
     * @param header The order header containing the `oilCompany` information.
     * @param lines The list of order lines, each containing item information.
     * @return `true` if all required fuel and company information is present and valid, otherwise `false`.
     */
    fun areFuelDataFilled(header: CursorRow, lines: List<CursorRow>): Boolean {
        val isOilCompany = header.getString("o.oilCompany") == "1"
        if (!isOilCompany) return true // Document completeness for the specific case doesn't apply.

        // Fuel lines are marked by the string "1"; any other value, including null, is not fuel.
        val hasFuelItems = lines.count { it.getString("isFuel") == "1" }
        if (hasFuelItems == 0) return true

        // All five oil fields must be non-blank; one missing field fails the whole document.
        return      !header.getString("o.OilRegCode").isNullOrBlank() &&
                    !header.getString("o.TIN").isNullOrBlank() &&
                    !header.getString("o.ElectrCompPayCode").isNullOrBlank() &&
                    !header.getString("o.OilTransportMean").isNullOrBlank() &&
                    !header.getString("o.OilTransMeanDescr").isNullOrBlank()
    }

    /**
     * Checks if the order is a valid single-type fuel document.
     *
     * @param header The order header containing `oilCompany` and `uniqueFuelType` information.
     * @param lines The list of order lines, each containing item information.
     * @return `true` if the document complies with the rules, otherwise `false`.
     */
    fun isFuelDocumentCorrect(header: CursorRow, lines: List<CursorRow>): Boolean {
        val isOilCompany = header.getString("o.oilCompany") == "1"
        if (!isOilCompany) return true
        if(header.getString("o.uniqueFuelType") != "1")return true //Document with single fuel type is not required.

        // Lines without a fuel kind are ignored, so mixing fuel and non-fuel lines still passes as
        // long as at most one fuel kind appears.
        val fuelKinds = lines.mapNotNull { line ->
            line.getString("FuelKind")
        }.distinct()

        return fuelKinds.size <= 1
    }

    fun hasRequiredJustification(header: CursorRow): Boolean {
        val requiredJustification = "1".equals(header.getString("o.RequiredJustification"), true)
        val justificationEmpty = "".equals(header.getString("o.Justification"),true)
        // Returns true when the header requires a justification but holds an empty one; a null
        // justification does not count as empty here.
        return requiredJustification && justificationEmpty
    }

    fun findItemsThatQtyIsLessThanMinQty(lines: List<CursorRow>): List<String> {
        val result = mutableListOf<String>()
        // Lines without an item id are grouped together under the empty string.
        val map = lines.groupBy { it.getString("ItemId") ?: "" }
        val minusOne = BigDecimal.ONE.negate()
        map.forEach { (itemId, rowsPerItem) ->
            val minQty = rowsPerItem
                .mapNotNull { it.getString("minQty")?.toBigDecimalOrNull() }
                .firstOrNull() ?: minusOne

            // A missing or unparsable minimum becomes -1 and skips the item, so only items with a
            // usable minimum of zero or more are checked.
            if (minQty < BigDecimal.ZERO) {
                return@forEach
            }

            var totalItemQty = 0.0
            rowsPerItem.forEach { row ->
                val qty = row.getString("QuantityUnit1")?.toBigDecimalOrNull() ?: BigDecimal.ZERO
                totalItemQty += qty.toDouble()
            }

            // The sum goes through Double, so totals such as 0.1 + 0.2 may not compare exactly
            // with a decimal minimum.
            if (totalItemQty.toBigDecimal() < minQty) {
                result.add(itemId)
            }
        }

        return result
    }


    fun checkForZeroQuantity(store:Store?):Boolean{
        if (store != null) {
            for (storedItem in store.getStoredItems(true)) {
                val allowZeroQuantity = storedItem.data.getString("AllowZeroQuantity")
                // Items without an AllowZeroQuantity value are never rejected for zero quantity.
                if (allowZeroQuantity != null) {
                    val quantity = storedItem.data.getBigDecimal("QuantityUnit1", 2)
                    // A non-numeric flag counts as 0, i.e. zero quantity not allowed. Comparing
                    // against a scale-2 zero matters because BigDecimal equality also compares
                    // scale.
                    if ((allowZeroQuantity.toIntOrNull() ?: 0) == 0 && quantity == BigDecimal.ZERO.setScale(2)) {
                        return false
                    }
                }
            }
        }
        return true
    }

    fun checkForZeroPrice(store:Store?):Boolean{
        if (store != null) {
            for (storedItem in store.getStoredItems(true)) {
                //If exempt zero price check is equal to 1, check for zero price is skipped
                val exemptZeroPriceCheck = storedItem.data.getInt("ExemptZeroPrCheck")
                //If allow zero price has been set to 1, check for zero price is skipped
                val allowZeroPrice = storedItem.data.getInt("AllowZeroPrice")
                // Either flag set to 1 exempts the line; otherwise a price of 0.00 stops the whole
                // order at the first such line.
                if (exemptZeroPriceCheck != 1 && allowZeroPrice != 1) {
                    val itemPrice = storedItem.data.getBigDecimal("Price", 2)
                    // The price is read at scale 2 so that equality with "0.00" is not defeated by
                    // a different scale.
                    if (itemPrice == BigDecimal("0.00")) {
                        return false
                    }
                }
            }
        }
        return true
    }

    fun checkMinOrderValue(dataSet: OrderDataSet, isError: Boolean): String {
        val totalValue = dataSet.header.getDouble("TotalValue")
        val minEntryValue = dataSet.header.getDouble("MinEntryValue")
        // An empty string means the minimum is met; callers show any non-empty result, as an error
        // or as a question to continue.
        return if (totalValue < minEntryValue) {
            // The currency code comes from the German locale, which yields EUR.
            val currency = Currency.getInstance(Locale.GERMANY)
            if (isError) {
                "Δεν καλύπτεται το ελάχιστο όριο αξίας $minEntryValue ${currency.currencyCode} που έχει τεθεί για την έκδοση του παραστατικού"
            } else {
                "Δεν καλύπτεται το ελάχιστο όριο αξίας $minEntryValue ${currency.currencyCode} που έχει τεθεί για την έκδοση του παραστατικού. Θέλετε να συνεχίσετε;"
            }
        } else
            ""
    }

    fun checkMaxDiscount(dataSet: OrderDataSet, isError: Boolean): String {
        val filtered = ArrayList<CursorRow>()
        for (line in dataSet.lines) {
            val discountPerc = line.getDouble("DiscountPerc")
            // Lines without a maximum discount are never flagged; a discount equal to the maximum
            // is allowed.
            if (line.get("MaxDiscount") != null && discountPerc > line.getDouble("MaxDiscount")) {
                filtered.add(line)
            }
        }
        val message = StringBuilder()
        val item = translator.translate("Είδος:")
        val discount = translator.translate("Έκπτωση:")
        val maxDiscount = translator.translate("Μέγιστη:")
        // Each offending line adds an HTML fragment with its code, description, discount and
        // maximum.
        for (line in filtered) {
            message.append("<br>")
            message.append("<b>$item</b>")
            message.append(line.get("Code"))
            message.append(" - ")
            message.append(line.get("Description"))
            message.append(", ")
            message.append("<b>$discount</b>")
            message.append(line.get("DiscountPerc"))
            message.append("%, ")
            message.append("<b>$maxDiscount</b>")
            message.append(line.get("MaxDiscount"))
            message.append("%")
        }

        return if (filtered.size > 0) {
            if (isError) {
                "Έχει γίνει υπέρβαση του μέγιστου ποσοστού έκπτωσης για αυτά τα είδη: \n$message"
            } else {
                "Έχει γίνει υπέρβαση του μέγιστου ποσοστού έκπτωσης για αυτά τα είδη. Θέλετε να συνεχίσετε; \n$message"
            }
        } else {
            ""
        }
    }

    /**
     * The translator is created only when the first discount message is built.
     */
    private val translator: Translator by lazy(OrderCheckerTranslatorClosure2)
}
