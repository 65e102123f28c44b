/*
 * Works out the discounts on an order line. It reads discount rules and their calculation order
 * from the local database, applies each discount type in turn to the line's gross value, and
 * records each type's percent, value and VAT part in the line's lineDiscountData held by
 * OrderStore. calculateTotalDiscountValue drives the pass through calculateDiscounts and
 * applySingleDiscountType, which ask getLineDiscountPercent for each type's percent; those lookups
 * cache their results on the order item so later passes can skip the database.
 * calculateTotalDiscountPercent then turns the stored details into one percent for the line. The
 * calculation order rows are read once and kept in store.discountsCursor, which every line of the
 * same store shares.
 */
package gr.dorbeno.sfa.documents.order.discounts

import android.content.Context
import android.database.Cursor
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.CursorUtils
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.utils.bigDecimalFromObject
import gr.dorbeno.sfa.utils.getString
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.order.DiscountType
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails
import java.math.BigDecimal

/**
 * Holds the order's ids, which are put into each lookup query, and isRetail, which chooses how the
 * VAT part of a discount value is split out. All per-line state lives on the store's order items,
 * not in this object.
 */
class DiscountCalculator(
    private val context: Context?,
    private val store: OrderStore,
    private val documentId: String?,
    private val customerId: String?,
    private val contractId: String?,
    private val companyId: String?,
    private val companySiteId: String?,
    private val isRetail: Boolean
) {
    /**
     * Returns the line's total discount amount as gross minus the value left after every discount
     * type. Example: a gross of 100.00 reduced to 85.50 by the pass gives 14.50.
     */
    fun calculateTotalDiscountValue(data: CursorRow, totalGrossValue: BigDecimal, vatPercent: BigDecimal): BigDecimal {
        val lineType = data.getInt("LineType")

        val discAllowed = (data.getString("DiscAllowed"))
        // Lines with DiscAllowed "0" or LineType 2 or 3 get no discount. A null DiscAllowed counts
        // as allowed because it is not equal to "0".
        if (discAllowed != "0" && lineType != 3 && lineType != 2) {
            return totalGrossValue.subtract(calculateDiscounts(data, totalGrossValue, vatPercent))
                .setScale(2, BigDecimal.ROUND_HALF_UP)
        } else {
            // Clearing the stored details keeps a discount from an earlier pass off a line that no
            // longer allows one.
            val orderItem = store.getOrderItemFromData(data)
            orderItem.lineDiscountData.clear()
            return BigDecimal.ZERO
        }
    }

    /**
     * Reads the details that calculateTotalDiscountValue stores on the item, so a call made before
     * it sees whatever the line held from an earlier pass.
     */
    fun calculateTotalDiscountPercent(data: CursorRow, totalDiscountValue: BigDecimal, totalGrossValue: BigDecimal): BigDecimal {
        val lineType = data.getInt("LineType")
        val discAllowed = (data.getString("DiscAllowed"))
        val discAllowedSaleOnly = discAllowed != "0" && lineType != 3
        val isCompoundLine = lineType == 2
        val applyCommDisc = (data.getString("ContractApplyCommDisc"))
        val contractCanApplyComDisc = applyCommDisc == "0"
        // A percent is produced only when discounts are allowed, the line is not LineType 2 or 3,
        // and ContractApplyCommDisc is anything but "0".
        return if (discAllowedSaleOnly && !isCompoundLine && !contractCanApplyComDisc) {
            if (totalGrossValue.compareTo(BigDecimal.ZERO) != 0)
            {
                val orderItem = store.getOrderItemFromData(data)
                // With a single discount type, its stored percent is returned as is, so dividing
                // the value back by the gross adds no rounding. Otherwise, for example, 14.50 of
                // 100.00 gives 1450.00 / 100.00 = 14.50.
                if (orderItem.lineDiscountData.discountDetails.size() == 1)
                    orderItem.lineDiscountData.discountDetails.values().iterator().next().discountPercent
                else
                    totalDiscountValue.multiply(BigDecimal(100)).divide(totalGrossValue, BigDecimal.ROUND_HALF_UP)
                        .setScale(2, BigDecimal.ROUND_HALF_UP)
            }
            else
                BigDecimal.ZERO
        }
        else{
            // On the no-percent path, every stored detail except the contract discount is dropped.
            val orderItem = store.getOrderItemFromData(data)
            orderItem.lineDiscountData.keepOnly(DiscountType.CONTRACT_DISCOUNT.toInt())
            BigDecimal.ZERO
        }
    }

    /**
     * Runs the full discount pass and returns the value left after all types, starting from
     * initialGrossValue.
     */
    private fun calculateDiscounts(data: CursorRow, initialGrossValue: BigDecimal, vatPercent: BigDecimal): BigDecimal {
        // Loaded once per store. If the query finds no rows, or the first CompanyId is null, the
        // field stays null and the query runs again on the next line.
        if (store.discountsCursor == null) {
            val helper = getDBHelper()
            helper.readableDatabase.use { database ->
                val query = (
                    "SELECT dco.CompanyId, dco.DiscountTypeId, dco.CalculationOrder, dco.MethodTypeId, pds.DiscSearchOrder " +
                        " FROM DiscountCalculationOrder dco" +
                        " LEFT JOIN companies cp ON cp.CompanyId = dco.CompanyId "  +
                        "       LEFT JOIN " +
                        "       ( SELECT DiscSearchOrder" +
                        "           FROM PriceDiscSettings p" +
                        "                INNER JOIN Companies sys ON p.CompanyId = sys.CompanyId" +
                        "           WHERE sys.IsSystem = 1 OR sys.CompanyId = '${companyId.escapeSql()}'" +
                        "          ORDER BY sys.isSystem" +
                        "          LIMIT 1" +
                        "      )" +
                        "      pds ON dco.DiscountTypeId = 7 " +

                        " WHERE (dco.CompanyId = '${companyId.escapeSql()}' OR cp.IsSystem =1)" +
                        "   AND DiscountTypeId IN (1, 2, 3, 7, 8, 9, 30, 25, 26, 51)" +


                        " ORDER BY cp.isSystem, dco.CalculationOrder"
                    )
                // Rows come for the given company and for system companies. Rows with the lower
                // cp.isSystem come first, then rows by CalculationOrder. DiscSearchOrder is joined
                // only onto type 7 rows. It is taken from the company's PriceDiscSettings before
                // the system one, through the inner ORDER BY and LIMIT 1.
                database.rawQuery(query, null).use { cursor ->
                    if (!cursor.moveToFirst()) {
                        // With no rows an error is reported and nothing is cached. The pass then
                        // applies only the closing header discount.
                        ErrorReporter.reportError(

                            Localization.translate("Δεν υπάρχουν πληροφορίες σχετικά με τη διαχείριση των εκπτώσεων. Ελέγξτε το σωστό ορισμό των ρυθμίσεων και της σειράς εφαρμογής των εκπτώσεων στο back office")
                        )
                    } else {
                        // Only rows of the first row's company are kept. When the company has its
                        // own order rows, the system rows are ignored; otherwise the system rows
                        // are used.
                        val initialCompanyId = cursor.getString("CompanyId")
                        if (initialCompanyId != null) {
                            val rows = arrayListOf<CursorRow>()

                            (0 until cursor.count).forEach {
                                // moveToPosition walks every row from index 0, including the first
                                // one already read.
                                cursor.moveToPosition(it)
                                if (initialCompanyId == cursor.getString("CompanyId")) {
                                    rows.add(CursorUtils.getRow(cursor))
                                }
                            }

                            store.discountsCursor = rows
                        }
                    }
                }
            }
            // The helper is closed after the database block. Each lookup below opens its own
            // helper the same way.
            helper.close()
        }

        // Discount types are applied in the order given by the DiscountCalculationOrder table
        var runningGrossValue = initialGrossValue
        // Each row's result becomes the running value for the next row, so CalculationOrder
        // decides which discounts see an already reduced value.
        for (discOrder in store.discountsCursor.orEmpty()) {
            val executionOrder = discOrder.getInt("CalculationOrder")
            val discTypeId = discOrder.getInt("DiscountTypeId")
            // getLineDiscountPercent returns zero for any type it does not handle, so such rows
            // leave the running value unchanged.
            val discType = DiscountType.fromInt(discTypeId)
            val methodTypeId = discOrder.getInt("MethodTypeId")
            val methodType = DiscountMethod.fromInt(methodTypeId)
            val discSearchOrder  = discOrder.getString("DiscSearchOrder")
            // DiscSearchOrder is split on commas and rejoined as digits, e.g. "2,3,1" becomes
            // "231". A part that is not a number becomes 0. This string reaches only the
            // CUST_ITEM_DISCOUNT lookup.
            val priorityString= discSearchOrder?.split(',')?.map { it.toIntOrNull() ?: 0 }?.joinToString("")
            runningGrossValue = applySingleDiscountType(
                data, initialGrossValue, vatPercent, runningGrossValue,
                executionOrder, discTypeId, discType, methodTypeId, methodType,priorityString)
        }

        // Discount type 102 is always applied last, on the running gross value
        val discTypeId = DiscountType.HEADER_DISCOUNT.toInt()
        // The header discount runs with method id 1 and execution order 9999 after every
        // configured type, and its result is the method's return value.
        val methodTypeId = 1
        val discType = DiscountType.fromInt(discTypeId)
        val methodType = DiscountMethod.fromInt(methodTypeId)
        return applySingleDiscountType(
            data, initialGrossValue, vatPercent, runningGrossValue,
            9999, discTypeId, discType, methodTypeId, methodType)
    }

    /**
     * Applies one discount type to the line. It takes the percent, works out the amount on the
     * running or initial value, splits off the VAT part, stores a LineDiscountDetails under
     * discTypeId and returns the reduced running value.
     */
    private fun applySingleDiscountType(
        data: CursorRow, initialGrossValue: BigDecimal, vatPercent: BigDecimal, runningGrossValue: BigDecimal,
        executionOrder: Int, discTypeId: Int, discType: DiscountType, methodTypeId: Int, methodType: DiscountMethod,order: String? = null ): BigDecimal {
        var discPercent = getLineDiscountPercent(data, discType, order)
        // A zero percent leaves the running value unchanged and stores no details for this type.
        if (discPercent == BigDecimal.ZERO)
            return runningGrossValue

        val hundred = BigDecimal(100)
        var discValue: BigDecimal
        var discAfterVatValue: BigDecimal
        val orderItem = store.getOrderItemFromData(data)
        var lineDiscountDetails: LineDiscountDetails
        // An existing detail is reused, so its discountKind and discountValue, such as a fixed
        // value set earlier, carry into this pass.
        if (orderItem.lineDiscountData.discountDetails.containsKey(discTypeId)) {
            lineDiscountDetails = orderItem.lineDiscountData.discountDetails.get(discTypeId)!!
        } else {
            lineDiscountDetails = LineDiscountDetails()
        }

        // discValue starts as the stored amount. For kinds other than 0 and 1,
        // getDiscountForGrossValue hands this amount back unchanged.
        discValue = lineDiscountDetails.discountValue ?: BigDecimal.ZERO
        val discountKind = lineDiscountDetails.discountKind

        // here we continue discounting from the running gross value
        var newRunningGrossValue = runningGrossValue
        // Example with a gross of 100.00 and two 10% types: sequential takes 10.00 then 9.00,
        // leaving 81.00. APPLY_TO_INITIAL_VALUE takes 10.00 both times, leaving 80.00. Any other
        // method leaves the running value as is and stores the existing amount.
        if (methodType == DiscountMethod.SEQUENTIAL) {
            discValue = getDiscountForGrossValue(runningGrossValue, discPercent, discValue,  discountKind)
            newRunningGrossValue = runningGrossValue.subtract(discValue)
            // Example: a fixed 5.00 taken from a running 90.00 is recorded as a percent of 5.56.
            if (discountKind == 2) {
                // For fixed value discount we should also calculate the effective discount percent...
                discPercent = discValue.multiply(hundred).divide(runningGrossValue, BigDecimal.ROUND_HALF_UP)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
            }
        } else if (methodType == DiscountMethod.APPLY_TO_INITIAL_VALUE) {
            // If each discount is to be applied on the initial value
            discValue = getDiscountForGrossValue(initialGrossValue, discPercent, discValue, discountKind)
            // The amount is based on the initial value but still subtracted from the running one.
            newRunningGrossValue = runningGrossValue.subtract(discValue)
            if (discountKind == 2) {
                // For fixed value discount we should also calculate the effective discount percent...
                discPercent = discValue.multiply(hundred).divide(initialGrossValue, BigDecimal.ROUND_HALF_UP)
                    .setScale(2,  BigDecimal.ROUND_HALF_UP)
            }
        }

        discValue = discValue.setScale(2, BigDecimal.ROUND_HALF_UP)
        // Example at 24% VAT: a retail 12.40 gives a net of 1240.00 / 124 = 10.00 and a VAT part
        // of 2.40. A non-retail 10.00 gives 10.00 × 24 / 100 = 2.40.
        if (isRetail) {
            // Retail discount values include VAT: the VAT part is the difference from the net value
            val discountNetValue = discValue.multiply(hundred).divide(hundred.add(vatPercent), BigDecimal.ROUND_HALF_UP)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
            discAfterVatValue = discValue.subtract(discountNetValue)
        } else {
            discAfterVatValue =
                discValue.multiply(vatPercent).divide(hundred, BigDecimal.ROUND_HALF_UP)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
        }

        // Kind 0 is stored as 1, so later passes treat the amount as a percent of the gross.
        // getDiscountForGrossValue handles 0 and 1 the same way.
        var sourceType= discountKind
        if (discountKind == 0) { // If the line did not already have a discount percent, then this the result of automatic calculation...
            sourceType=1
        }

        lineDiscountDetails.discountTypeId = discTypeId
        lineDiscountDetails.discountPercent = discPercent.setScale(2, BigDecimal.ROUND_HALF_UP)
        lineDiscountDetails.executionOrder = executionOrder
        // discountSource receives the method id, not the discount kind.
        lineDiscountDetails.discountSource = methodTypeId
        lineDiscountDetails.documentId = documentId
        lineDiscountDetails.discountKind = sourceType
        lineDiscountDetails.discountValue = discValue
        lineDiscountDetails.discountVATValue = discAfterVatValue

        // put replaces any earlier detail for the same type, so the line keeps one entry per
        // discount type.
        orderItem.lineDiscountData.discountDetails.put(discTypeId, lineDiscountDetails)

        return newRunningGrossValue
    }

    /**
     * Returns 0 for any type not listed, which makes applySingleDiscountType skip it. The order
     * string matters only for CUST_ITEM_DISCOUNT.
     */
    internal fun getLineDiscountPercent(data: CursorRow, discountType: DiscountType, order: String?): BigDecimal {
        return when (discountType) {
            DiscountType.ZONE_DISCOUNT
            -> getZoneDiscountPercent(data)

            DiscountType.ITEM_DISCOUNT
            -> getItemDiscountPercent(data)

            DiscountType.CONTRACT_DISCOUNT
            -> getContractDiscountPercent(data)

            DiscountType.CUST_ITEM_DISCOUNT
            -> getCustomerItemDiscountPercent(data,order)

            DiscountType.TRADER_ITEM_DISCOUNT
            -> getTraderItemDiscountPercent(data)

            // These discounts are read from the discount details already stored on the line
            DiscountType.EXTRA1_DISCOUNT,
            DiscountType.EXTRA2_DISCOUNT,
            DiscountType.TRADER_DISCOUNT,
            DiscountType.PAYMENT_TERM,
            DiscountType.HEADER_DISCOUNT,
            DiscountType.FROM_COMMERCIAL_POLICY
            -> {
                // These percents are not looked up in the database. They are non-zero only when a
                // detail for the type is already stored on the line.
                getExtraDiscountPercent(data, discountType.toInt())
            }

            else -> BigDecimal.ZERO
        }
    }
    /**
     * One matching rule from the discounts table. priority is the rank from calcPriority (lower
     * wins), depth scores the lengths of the matched category outlines, system marks rules of the
     * system company, and discount is the percent.
     */
    internal data class CustItemDiscount(val priority: Int, val depth: Int, val system: Boolean, val discount: BigDecimal) {
        companion object {
            /**
             * Each constant is a digit string as built from DiscSearchOrder in calculateDiscounts.
             * The value chooses which rank table fromCursor passes to calcPriority.
             */
            private const val ORDER_C_I_IC = "321"
            private const val ORDER_C_IC_I = "312"
            private const val ORDER_I_C_IC = "231"
            private const val ORDER_I_IC_C = "213"
            private const val ORDER_IC_I_C = "123"
            private const val ORDER_IC_C_I = "132"


            /**
             * Builds the DomainId 6 query. Rules belong to the given or the system company. Item
             * and customer columns must match the given id or be null, and the device's local date
             * must fall between StartDate and EndDate. A category rule matches when one of the
             * item's or customer's leaf category outlines, joined with '|' separators, begins with
             * the rule's outline.
             */
            fun query(companyId: String?, itemId: String?, companyItemId: String?, customerId: String?): String {
                return "SELECT da.Discount, da.CustomerId, dcct.Outline CustomerCategory," +
                        "da.ItemId, dict.Outline ItemCategory, case when da.CompanyId = s.CompanyId then 1 else 0 end as system " +
                        " FROM discounts da " +
                        "       LEFT JOIN Companies s ON s.isSystem = 1" +
                        "      LEFT JOIN CompanySites sys ON da.companyId = sys.companyId AND sys.isSystem = 1" +
                        "       LEFT JOIN CustomerCategoriesTree dcct ON da.CustomerCategoryId = dcct.CategoryId" +
                        "       LEFT JOIN ItemCategoriesTree dict ON da.ItemCategoryId = dict.CategoryId" +
                        "       LEFT JOIN (" +
                        "           SELECT ic.itemid," +
                        "                  '|' || group_concat(ict.outline, '|') || '|' outline" +
                        "             FROM ItemCategories ic" +
                        "                  JOIN ItemCategoriesTree ict ON ic.leafcategoryid = ict.categoryid" +
                        "            GROUP BY ic.itemid" +
                        "       ) ict ON ict.ItemId = '${companyItemId.escapeSql()}'" +
                        "       LEFT JOIN (" +
                        "           SELECT cc.customerid," +
                        "                  '|' || group_concat(cct.outline, '|') || '|' outline" +
                        "             FROM customerCategories cc" +
                        "                  JOIN CustomerCategoriesTree cct ON cc.leafcategoryid = cct.categoryid" +
                        "            GROUP BY cc.customerid" +
                        "       ) cct ON cct.CustomerId = '${customerId.escapeSql()}'" +
                        " WHERE da.DomainId = 6" +
                        "       AND (da.CompanyId = '${companyId.escapeSql()}' OR da.CompanyId = s.companyId)" +
                        "      AND date('now', 'localtime') BETWEEN da.StartDate AND da.EndDate" +
                        "       AND (da.itemid = '${itemId.escapeSql()}' OR  da.itemId IS NULL)" +
                        "      AND (da.CustomerId = '${customerId.escapeSql()}' OR da.CustomerId IS NULL)" +
                        "       AND (da.ItemCategoryId IS NULL OR ict.outline LIKE '%|' || dict.outline || '%')" +
                        "       AND (da.CustomerCategoryId IS NULL OR cct.outline LIKE '%|' || dcct.outline || '%');"
            }

            /**
             * Turns the current row into a candidate, or returns null in these cases: the row
             * lacks a system flag; it names no item, item category, customer or customer category;
             * its order is unknown; or it throws, for instance on a missing or non-numeric
             * Discount.
             */
            fun fromCursor(cursor: Cursor, order: String): CustItemDiscount? {
                try {
                    val discount = BigDecimal(cursor.getString("Discount")!!)
                    val fCustId = cursor.getString("CustomerId")
                    val fCustCat = cursor.getString("CustomerCategory")
                    val fItemId = cursor.getString("ItemId")
                    val fItemCat = cursor.getString("ItemCategory")
                    val isSystem = cursor.getString("system")?.toIntOrNull() ?: return null

                    if (fItemId == null && fItemCat == null && fCustId == null && fCustCat == null)
                        return null

                    // Example for "231": a rule with only an ItemId ranks 1, an ItemId with a
                    // CustomerId ranks 5, and a rule with only a customer category ranks 4.
                    val priority = when (order) {
                        ORDER_I_C_IC -> calcPriority(fItemId, fItemCat, fCustId, fCustCat, 1, 5, 6, 2, 7, 8, 3, 4)
                        ORDER_I_IC_C -> calcPriority(fItemId, fItemCat, fCustId, fCustCat, 1, 3, 4, 2, 5, 6, 7, 8)
                        ORDER_IC_I_C -> calcPriority(fItemId, fItemCat, fCustId, fCustCat, 5, 1, 2, 6, 3, 4, 7, 8)
                        ORDER_IC_C_I -> calcPriority(fItemId, fItemCat, fCustId, fCustCat, 7, 1, 3, 8, 2, 4, 5, 6)
                        ORDER_C_I_IC -> calcPriority(fItemId, fItemCat, fCustId, fCustCat, 3, 5, 7, 4, 6, 8, 1, 2)
                        ORDER_C_IC_I -> calcPriority(fItemId, fItemCat, fCustId, fCustCat, 7, 3, 5, 8, 4, 6, 1, 2)
                        else -> return null
                    }

                    // For ORDER_IC_I_C, ORDER_I_IC_C and ORDER_I_C_IC the item category length is
                    // scaled by 100; for the other orders the customer category length is. Example
                    // for "231": an item category outline of 5 characters and a customer category
                    // of 1 give 501.
                    val depth = when (order) {
                        ORDER_IC_I_C, ORDER_I_IC_C, ORDER_I_C_IC -> fItemCat.safeLen() * 100 + fCustCat.safeLen()
                        else -> fCustCat.safeLen() * 100 + fItemCat.safeLen()
                    }

                    return if (priority == -1) null
                    else CustItemDiscount(priority, depth, isSystem == 1, discount)
                } catch (t:Throwable) {
                    return null
                }
            }

            /**
             * Branches are checked top to bottom. A rule with an ItemId is ranked as an item rule
             * even when it also has an ItemCategory, and a CustomerId takes precedence over a
             * customer category.
             */
            private fun calcPriority(
                fItemId: String?,
                fItemCat: String?,
                fCustId: String?,
                fCustCat: String?,
                itemRank: Int, itemCustomerRank: Int, itemCustomerCatRank: Int, itemCatRank: Int, itemCatCustomerRank: Int, itemCatCustomerCatRank: Int, customerRank: Int, customerCatRank: Int
            ) =
                when {
                    fItemId != null  && fCustId == null && fCustCat == null -> itemRank
                    fItemId != null  && fCustId != null -> itemCustomerRank
                    fItemId != null  && fCustCat != null -> itemCustomerCatRank
                    fItemCat != null && fCustId == null && fCustCat == null -> itemCatRank
                    fItemCat != null && fCustId != null -> itemCatCustomerRank
                    fItemCat != null && fCustCat != null -> itemCatCustomerCatRank
                    fItemId == null && fItemCat == null && fCustId != null -> customerRank
                    fItemId == null && fItemCat == null && fCustCat != null -> customerCatRank
                    else -> -1
                }

            private fun String?.safeLen() = this?.length ?: 0
        }
    }

    /**
     * Looks first for a stored CUST_ITEM_DISCOUNT detail, then the cached percent, and only then
     * the database. The chosen percent is cached even when it is zero.
     */
    private fun getCustomerItemDiscountPercent(data: CursorRow, order: String?): BigDecimal {
        val orderItem = store.getOrderItemFromData(data)

        // The first time a discount is searched for the line, all matching combinations
        // are checked and the one with the highest priority is kept
        if (orderItem.lineDiscountData.discountDetails.getDiscount(DiscountType.CUST_ITEM_DISCOUNT.toInt()) != null) {
            val lineDiscountDetails = orderItem.lineDiscountData.discountDetails.getDiscount(DiscountType.CUST_ITEM_DISCOUNT.toInt())!!
            return lineDiscountDetails.discountPercent
        }

        if (orderItem.lineDiscountData.itemDiscountPercents.itemCustDiscountPercent != null) {
            return orderItem.lineDiscountData.itemDiscountPercents.itemCustDiscountPercent!!
        }

        // Without a search order no rule can be ranked. This zero is returned without being
        // cached.
        if (order == null) {
            return BigDecimal.ZERO
        }

        val itemId = data.getString("ItemId")
        val itemCompanyId = data.getString("CompanyItemId")
        val helper = getDBHelper()
        val itemDiscounts = mutableListOf<CustItemDiscount>()
        helper.readableDatabase.use { database ->
            database.rawQuery(CustItemDiscount.query(companyId, itemId, itemCompanyId, customerId), null).use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        // Rows that fromCursor rejects are skipped.
                        CustItemDiscount.fromCursor(cursor, order)?.let { itemDiscounts.add(it) }
                    } while (cursor.moveToNext())
                }
            }
        }
        helper.close()

        val bestItemDiscount = if (itemDiscounts.isEmpty()) {
            BigDecimal.ZERO
        } else {
            // Sorting takes the lowest priority, then the greatest depth, then non-system before
            // system, since false sorts first.
            itemDiscounts.sortedWith(
                compareBy<CustItemDiscount> { it.priority }
                    .thenByDescending { it.depth }
                    .thenBy { it.system }
            ).firstOrNull()?.discount ?: BigDecimal.ZERO
        }

        store.getOrderItemFromData(data).lineDiscountData.itemDiscountPercents.itemCustDiscountPercent = bestItemDiscount

        return bestItemDiscount
    }

    /**
     * Follows the same lookup order as getCustomerItemDiscountPercent: stored detail, cached
     * percent, then one DomainId 2 query whose result, zero included, is cached.
     */
    private fun getItemDiscountPercent(data: CursorRow): BigDecimal {
        val orderItem = store.getOrderItemFromData(data)
        if (orderItem.lineDiscountData.discountDetails.getDiscount(DiscountType.ITEM_DISCOUNT.toInt()) != null) {
            val lineDiscountDetails = orderItem.lineDiscountData.discountDetails.getDiscount(DiscountType.ITEM_DISCOUNT.toInt())!!
            return lineDiscountDetails.discountPercent
        }

        if (orderItem.lineDiscountData.itemDiscountPercents.itemDiscountPercent != null) {
            return orderItem.lineDiscountData.itemDiscountPercents.itemDiscountPercent!!
        }

        // This value needs to be calculated only once for the line
        val helper = MainDBHelper(context)
        val percent = helper.readableDatabase.use { database ->
            val itemId = data.getString("ItemId")
            // Rules match the company with the given or system site, or belong to the system
            // company. ORDER BY sysCompany, sysSite puts the company's own rows first and, among
            // them, the given site before the system site.
            val query = ("SELECT da.Discount , " +
                " CASE WHEN (da.companyid = sys.companyid) THEN 1 ELSE 0 END AS sysCompany, " +
                " CASE WHEN (da.companysiteid = syscs.companysiteid) THEN 1 ELSE 0 END AS sysSite " +
                " FROM discounts da " +
                " LEFT JOIN Companies sys on sys.issystem = 1 " +
                " LEFT JOIN CompanySites syscs on syscs.companyId = da.companyid and syscs.isSystem = 1" +
                " WHERE DomainId = 2 " +
                " AND ((da.CompanyId = '${companyId.escapeSql()}' AND (da.CompanySiteId = '${companySiteId.escapeSql()}' OR da.CompanySiteId = syscs.companySiteId)) " +
                " OR da.companyId = sys.companyId)" +
                " AND ItemId = '${itemId.escapeSql()}' " +
                "  ORDER BY sysCompany,sysSite ")
            database.rawQuery(query, null).use { cursor ->
                if (cursor.moveToFirst()) {
                    // If more than one rows are returned, the first is taken (priority in company site, then on company, then the system one)
                    val discountValue = cursor.getFloat(cursor.getColumnIndexOrThrow("Discount")).bigDecimalFromObject(2)
                    store.getOrderItemFromData(data).lineDiscountData.itemDiscountPercents.itemDiscountPercent = discountValue
                    discountValue
                } else {
                    store.getOrderItemFromData(data).lineDiscountData.itemDiscountPercents.itemDiscountPercent = BigDecimal.ZERO
                    BigDecimal.ZERO
                }
            }
        }
        helper.close()
        return percent
    }

    /**
     * Returns the contract discount percent. It also writes ContractId and ContractApplyCommDisc
     * back to the order item through store.change.
     */
    private fun getContractDiscountPercent(data: CursorRow): BigDecimal {
        val orderItem = store.getOrderItemFromData(data)
        var contractDiscountPercent = orderItem.lineDiscountData.itemDiscountPercents.contractDiscountPercent
        var contractApplyCommDisc: Int? = null
        val cachedContractId = orderItem.lineDiscountData.itemDiscountPercents.contractId
        // If contract Id is the same as in the order line then no need to recalculate
        if (contractDiscountPercent == null || cachedContractId == null || (!cachedContractId.equals(contractId, true))) {
            // If no discount percent has been calculated for the line then two possibilities exist:
            // 1. this has not been calculated yet
            // 2. a discount percent of zero is actually applied
            // Either way it does not hurt to recalculate...

            val helper = MainDBHelper(context)
            helper.readableDatabase.use { database ->
                val itemId = data.getString("ItemId")
                val itemCompanyId = data.getString("CompanyItemId")
                // Only the first row is used. ORDER BY d.domainId ranks an item rule (7) before an
                // item-category rule (8) before a general one (9). Rules must belong to the given
                // company and its given or system site.
                val query =
                    "select d.Discount, c.ApplyCommDisc " +
                        "        from discounts d " +
                        "   inner join Contracts c " +
                        "           on d.contractId = c.contractid and c.CompanyId = '${companyId.escapeSql()}' " +
                        "       where d.ContractId='${contractId.escapeSql()}' " +
                        "          and d.CompanyId = '${companyId.escapeSql()}'" +
                        "          and (d.CompanySiteId = '${companySiteId.escapeSql()}' " +
                        " OR d.CompanySiteId = " +
                        " (select CompanySiteId from CompanySites where CompanyId='${companyId.escapeSql()}' and IsSystem=1)) " +
                        "         and ((d.DomainId=7 and d.ItemId= '${itemId.escapeSql()}' AND c.SpecificItem = 1) " +
                        "             or (d.DomainId=8 AND d.ItemCategoryId IN (SELECT LeafCategoryId FROM ItemCategories WHERE ItemId = '${itemCompanyId.escapeSql()}') AND c.SpecificItem = 1) " +
                        "             or (d.DomainId=9 AND c.SpecificItem = 0))" +
                        "     order by d.domainId"
                database.rawQuery(query, null).use { cursor ->
                    contractDiscountPercent = if (cursor.moveToFirst()) {
                        orderItem.lineDiscountData.itemDiscountPercents.contractId = contractId
                        contractApplyCommDisc = cursor.getInt(cursor.getColumnIndexOrThrow("ApplyCommDisc"))
                        orderItem.lineDiscountData.itemDiscountPercents.contractApplyCommDesc = contractApplyCommDisc
                        val discountValue = cursor.getFloat(cursor.getColumnIndexOrThrow("Discount")).bigDecimalFromObject(2)
                        orderItem.lineDiscountData.itemDiscountPercents.contractDiscountPercent = discountValue
                        discountValue
                    } else {
                        // With no row the cached contract id is cleared, so the next call for this
                        // line queries again.
                        orderItem.lineDiscountData.itemDiscountPercents.contractId = null
                        orderItem.lineDiscountData.itemDiscountPercents.contractApplyCommDesc = null
                        orderItem.lineDiscountData.itemDiscountPercents.contractDiscountPercent = BigDecimal.ZERO
                        BigDecimal.ZERO
                    }
                }
            }
            helper.close()
        }

        if (contractDiscountPercent != null && contractDiscountPercent!! != BigDecimal.ZERO) {
            store.change(orderItem, "ContractId", contractId, false)
        } else {
            // if new contract has not percentage then null the value of the contract
            store.change(orderItem, "ContractId", null, false)
        }

        // The cache holds the contract's ApplyCommDisc from the query above or from an earlier
        // call for the same contract.
        store.change(orderItem, "ContractApplyCommDisc", orderItem.lineDiscountData.itemDiscountPercents.contractApplyCommDesc, false)
        // contractDiscountPercent is assigned on both query paths and was non-null on the cached
        // path, so this !! holds.
        return contractDiscountPercent!!
    }

    /**
     * A zone discount needs the customer's and the item's DiscountZoneId. The DomainId 1 rule must
     * match both zones, the company, and the given or system site.
     */
    private fun getZoneDiscountPercent(data: CursorRow): BigDecimal {
        val orderItem = store.getOrderItemFromData(data)
        if (orderItem.lineDiscountData.itemDiscountPercents.zoneDiscountPercent != null) {
            return orderItem.lineDiscountData.itemDiscountPercents.zoneDiscountPercent!!
        }

        val helper = MainDBHelper(context)
        val percent = helper.readableDatabase.use { database ->
            val itemId = data.getString("ItemId")
            // Customer zone
            var query = "select  DiscountZoneId from Customers where CustomerId = '${customerId.escapeSql()}'"
            // Both zone ids stay null when the customer or item row is missing.
            var itemDiscountZoneId: String? = null
            var custDiscountZoneId: String? = null
            database.rawQuery(query, null).use { cursor ->
                custDiscountZoneId =
                    if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow("DiscountZoneId")) else null
            }

            // Item discount zone...
            query = "select  DiscountZoneId from Items where ItemId = '${itemId.escapeSql()}'"
            itemDiscountZoneId = null
            database.rawQuery(query, null).use { cursor ->
                itemDiscountZoneId =
                    if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow("DiscountZoneId")) else null
            }

            // If both zones are missing there is no zone discount
            if ((itemDiscountZoneId == null || itemDiscountZoneId!!.isBlank())
                && (custDiscountZoneId == null || custDiscountZoneId!!.isBlank())) {
                store.getOrderItemFromData(data).lineDiscountData.itemDiscountPercents.zoneDiscountPercent = BigDecimal.ZERO
                return BigDecimal.ZERO
            }

            query = ("select da.Discount " +
                "  from discounts da " +
                "  left join CompanySites sys " +
                "     on da.companyId = sys.companyId and sys.isSystem = 1 " +
                "  where da.DomainId =1 " +
                "    and da.CompanyId = '${companyId.escapeSql()}' " +
                "    and (da.CompanySiteid = '${companySiteId.escapeSql()}' or da.CompanySiteId = sys.CompanySiteId ) " +
                " and  da.ItemDiscountZoneId = '${itemDiscountZoneId.escapeSql()}' and da.CustomerDiscountZoneId = '${custDiscountZoneId.escapeSql()}' ")
            // Only the first matching row is read. The result, zero included, is cached on the
            // item.
            database.rawQuery(query, null).use { cursor ->
                if (cursor.moveToFirst()) {
                    val discountValue = cursor.getFloat(cursor.getColumnIndexOrThrow("Discount")).bigDecimalFromObject(2)
                    store.getOrderItemFromData(data).lineDiscountData.itemDiscountPercents.zoneDiscountPercent = discountValue
                    discountValue
                } else {
                    store.getOrderItemFromData(data).lineDiscountData.itemDiscountPercents.zoneDiscountPercent = BigDecimal.ZERO
                    BigDecimal.ZERO
                }
            }
        }
        helper.close()
        return percent
    }

    /**
     * Looks up a DomainId 99 rule for this item and customer, taking the company's own row before
     * the system one. use closes the database and the helper on every exit, including the return
     * inside.
     */
    private fun getTraderItemDiscountPercent(data: CursorRow): BigDecimal {
        val cachedPercent = store.getOrderItemFromData(data)?.lineDiscountData?.itemDiscountPercents?.traderItemDiscountPercent
        if (cachedPercent != null) {
            return cachedPercent
        }

        MainDBHelper(context).use { helper ->
            helper.readableDatabase.use { database ->
                val itemId = data.getString("ItemId")
                val query = ("SELECT d.Discount , " +
                    " CASE WHEN (d.companyid = sys.companyid) THEN 1 ELSE 0 END AS sysCompany " +
                    "    FROM Discounts d " +
                    "   LEFT JOIN Companies sys ON sys.isSystem = 1 " +
                    "   WHERE DomainId = 99 " +
                    "     AND (d.CompanyId = '${companyId.escapeSql()}' OR d.CompanyId = sys.CompanyId) " +
                    "     AND d.ItemId = '${itemId.escapeSql()}' " +
                    "     AND d.CustomerId = '${customerId.escapeSql()}'  " +
                    "  ORDER BY sysCompany")
                database.rawQuery(query, null).use { cursor ->
                    return if (cursor.moveToFirst()) {
                        // If more than one rows are returned, the first is taken (the company one before the system one)
                        val discountValue = cursor.getFloat(cursor.getColumnIndexOrThrow("Discount")).bigDecimalFromObject(2)
                        store.getOrderItemFromData(data).lineDiscountData.itemDiscountPercents.traderItemDiscountPercent = discountValue
                        discountValue
                    } else {
                        store.getOrderItemFromData(data).lineDiscountData.itemDiscountPercents.traderItemDiscountPercent = BigDecimal.ZERO
                        BigDecimal.ZERO
                    }
                }
            }
        }
    }

    /**
     * Returns the percent already stored for the type, or zero. It neither queries nor caches.
     */
    private fun getExtraDiscountPercent(data: CursorRow, discountType: Int): BigDecimal {
        val orderItem = store.getOrderItemFromData(data)
        if (orderItem.lineDiscountData.discountDetails.get(discountType) != null) {
            val lineDiscountDetails = orderItem.lineDiscountData.discountDetails.get(discountType)!!
            return lineDiscountDetails.discountPercent
        }

        return BigDecimal.ZERO
    }

    /**
     * Kind 1, and kind 0 of a discount not yet worked out, compute a percent of the gross value.
     * Any other kind returns the stored value, or 0 when there is none. Example: 10% of 85.50 is
     * 8.55.
     */
    private fun getDiscountForGrossValue(
        grossValue: BigDecimal, discountPercent: BigDecimal, discountValue: BigDecimal?, discountKind: Int): BigDecimal {
        // Discount kind 1: the discount is a percentage of the gross value
        if (discountKind == 0 || discountKind == 1) {
            val hundred = BigDecimal(100)
            // Rounding happens twice: the division keeps the product's scale, then setScale brings
            // the result to two places. Example: 85.50 at 12.5% gives 1068.750 / 100 = 10.688,
            // then 10.69.
            return grossValue.multiply(discountPercent).divide(hundred, BigDecimal.ROUND_HALF_UP)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
        } else { // if already the discount was defined as fixed value from the start then it is used as is...
            return discountValue?: BigDecimal.ZERO
        }
    }

    /**
     * Each call creates a new helper, and the callers close it after reading.
     */
    internal fun getDBHelper(): MainDBHelper {
        return MainDBHelper(context)
    }
}

// Doubles single quotes so the value can be placed inside a quoted SQL literal
private fun String?.escapeSql(): String = toString().replace("'", "''")
