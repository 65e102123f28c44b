/*
 * Works out prices, VAT and discounts for the items of an opportunity store and writes the results
 * back onto each item's source row. calculateAll loads item rows through the update action's query
 * and finds VAT, unit price and a system discount per item. It stores company ids, VAT, retail
 * flag and decimals on the row under the Opp_Calc_ keys, then calls calculateLine. calculateLine
 * reads those keys back, so calling it on its own needs them set first. discountCursor is the only
 * state shared between calls: it is taken from each finished line store and handed to the next
 * OrderStore.
 */
package gr.dorbeno.sfa.documents.opportunities

import android.app.Application
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.DocumentRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.storeutils.StoreData
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData
import gr.dorbeno.sfa.documents.order.discounts.DiscountCalculator
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.utils.order.DiscountType
import gr.dorbeno.sfa.utils.store.Store
import gr.dorbeno.sfa.utils.store.StoreItem
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountDetails
import java.math.BigDecimal

class OpportunityCalculator(val key: String, private val repo: DocumentRepository) {
    /**
     * Null until calculateLine copies a non-null discountsCursor from its store; after that every
     * OrderStore built by either method starts with it.
     */
    private var discountCursor: ArrayList<CursorRow> ?= null
    companion object {
        /**
         * Keys under which calculateAll writes per-line context onto the source row and which
         * calculateLine reads back; both sides must use the same names.
         */
        private const val RETAIL = "Opp_Calc_docRetail"
        private const val DISC_ALLOWED = "Opp_Calc_DiscAllowed"
        private const val VAT = "Opp_Calc_VatPercent"
        private const val PRICE_DECS = "Opp_Calc_PriceDecs"
        private const val COMPANY_ID  = "Opp_Calc_CompanyId"
        private const val COMPANY_SITE_ID = "Opp_Calc_CompanySiteId"
        private const val CUSTOMER_ID = "Opp_Calc_CustomerId"
    }
    /**
     * 100 serves both as the percent divisor in calculateUnitPrice and as the base amount handed
     * to calculateTotalDiscountValue in calculateAll.
     */
    private val cent: BigDecimal by lazy { BigDecimal(100) }
    private val translator: Translator by lazy { Localization }

    // doubles single quotes so the value stays inside its SQL string literal
    private fun String.escapeSql() = replace("'", "''")

    /**
     * Returns quietly when there is no store, store key or stored item, but throws a Throwable
     * with a translated message when the update action, its filterColumn parameter or any required
     * id in data is missing; PaymentTermId alone may be absent.
     */
    suspend fun calculateAll(
        app: Application,
        documentId: String,
        opportunityStore: Store?,
        updateAction: ContextAction?,
        data: CursorRow
    ) {
        opportunityStore ?: return
        val storeKey = opportunityStore.key ?: return
        val storeItems = opportunityStore.getStoredItems(true) ?: return
        if (storeItems.isEmpty())
            return
        updateAction ?: throw Throwable(translator.translate("Μη έγκυρη ρύθμιση, δεν βρέθηκε εντολή ενημέρωσης στοιχείου"))
        val queryParams = updateAction.params
        val filterColumn = queryParams.firstOrNull { it.name.equals("filterColumn", ignoreCase = true) }?.value
            ?: throw Throwable(translator.translate("Μη έγκυρη ρύθμιση, δεν βρέθηκε στήλη φίλτρου στοιχείου"))
        // The text after the first dot is the key used to read each item's value, e.g. "i.ItemId"
        // gives "ItemId", while the full name stays in the SQL.
        val filterColName = filterColumn.substringAfter(".")
        val companyId = data.getString("CompanyId") ?: throw Throwable(translator.translate("Δεν ήταν δυνατή η φόρτωση του id πελάτη"))
        val companySiteId = data.getString("CompanySiteId") ?: throw Throwable(translator.translate("Δεν ήταν δυνατή η φόρτωση του id υποκαταστήματος"))
        val customerId = data.getString("CustomerId") ?: throw Throwable(translator.translate("Δεν ήταν δυνατή η φόρτωση του id πελάτη"))
        val customerSiteId = data.getString("CustomerSiteId") ?: throw Throwable(translator.translate("Δεν ήταν δυνατή η φόρτωση του id υποκαταστήματος"))
        val activityTypeId = data.getString("ActivityTypeId") ?: throw Throwable(translator.translate("Δεν ήταν δυνατή η φόρτωση του τύπου δραστηριότητας"))
        val paymentTermId = data.getString("PaymentTermId")
        // Found once and given to every item as its PAYMENT_TERM discount.
        val determinedPaymentTermDisc = calculatePaymentTermDiscount(companyId, companySiteId, paymentTermId)
        val mainEntity = updateAction.mainEntity()
        var queryText = mainEntity.queryInfo.query.copy()
            .toString()
            .replace("[[CompanyId]]", companyId)
            .replace("[[CompanySiteId]]", companySiteId)
            .replace("[[CustomerId]]", customerId)
            .replace("[[CustomerSiteId]]", customerSiteId)
            .replace("[[ActivityTypeId]]", activityTypeId)
        // A WHERE clause is appended directly, so the main entity query must end where one can
        // follow.
        queryText += " WHERE "
        queryText += "$filterColumn IN ("
        // A comma goes before every value but the first, e.g. values A and O'B give "IN
        // ('A','O''B')".
        storeItems.forEach {
            if (it != storeItems.first())
                queryText += ","
            queryText += "'" + it.data[filterColName].toString().escapeSql() + "'"
        }
        queryText += ")"
        val items = repo.loadQuery(queryText).getOrThrow
        // Every item is added to this separate store with the payment term discount attached, so
        // the DiscountCalculator built below works against all lines.
        val tempStore = OrderStore(storeKey)
        tempStore.discountsCursor = discountCursor
        storeItems.forEach {
            val sourceRow = it.data.getSourceRow() as StoreData
            val storeItem = tempStore.addItem(sourceRow, false)
            val orderStoreItem = storeItem as? OrderStoreItem
            val details = LineDiscountDetails().apply {
                discountTypeId = DiscountType.PAYMENT_TERM.toInt()
                discountPercent = determinedPaymentTermDisc
            }
            orderStoreItem?.lineDiscountData?.discountDetails?.put(DiscountType.PAYMENT_TERM.toInt(), details)
        }
        // Taken from the first loaded row; any value but "0", including no rows at all, counts as
        // retail.
        val docRetail = items.firstOrNull()?.get("docRetail") != "0"
        storeItems.forEach {
            val itemRow = it.data
            val itemId = itemRow["ItemId"]
            // When no loaded row matches, the VAT type is empty, itemRetail is true (null differs
            // from "0") and itemPrice is null, so the price is left alone.
            val loadedItem = items.firstOrNull { item -> item["ItemId"] != null && item["ItemId"] == itemId }
            val itemVatTypeId = loadedItem?.get("VatTypeId") ?: ""
            val itemRetail = loadedItem?.get("itemRetail") != "0"
            // Falls back to 2 decimals when priceDecs is missing or not an integer.
            val priceDecs = data.getString("priceDecs")?.toIntOrNull() ?: 2
            val itemPrice = loadedItem?.get("ItemPrice")?.toBigDecimalOrNull()?.setScale(priceDecs, BigDecimal.ROUND_HALF_UP)
            val vatPercent = calculateVatPercent(it, itemVatTypeId, itemRetail, customerSiteId, companySiteId)
            if (itemPrice != null) { // update the item price according to VAT
                // A price already on the item is passed as savedPrice and wins over the loaded
                // one.
                val unitPrice = calculateUnitPrice(itemRow["ItemPrice"]?.toString(), itemPrice, vatPercent, itemRetail, docRetail, priceDecs)
                it.data.getSourceRow()!!.put("ItemPrice", unitPrice)
            }
            val discountCalculator = DiscountCalculator(app, tempStore, documentId, customerId, null, companyId, companySiteId, docRetail)
            val discountRow = CursorRow().apply{
                put("DiscAllowed", itemRow["DiscAllowed"])
                put("CrmSalesItemId", itemRow["CrmSalesItemId"])
                put("LineType", "1")
                put("ItemId", itemRow["ItemId"])
                put("CompanyItemId", itemRow["CompanyItemId"])
            }
            discountCalculator.calculateTotalDiscountValue(discountRow, cent, vatPercent)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
            // The discount is computed on an amount of 100 and rounded to 2 decimals before being
            // stored as SystemDiscounts.
            val totalDisc = discountCalculator.calculateTotalDiscountValue(discountRow, cent, vatPercent).setScale(2, BigDecimal.ROUND_HALF_UP)
            it.data.getSourceRow()!!.run {
                put(COMPANY_ID, companyId)
                put(COMPANY_SITE_ID, companySiteId)
                put(CUSTOMER_ID, customerId)
                // DiscAllowed defaults to true when no row was loaded or the column is empty.
                put(DISC_ALLOWED, loadedItem?.get("DiscAllowed")?: true)
                put(RETAIL, if (docRetail)"1" else "0")
                put(PRICE_DECS, priceDecs)
                put(VAT, vatPercent)
                put("SystemDiscounts", totalDisc)
            }
            calculateLine(app, documentId, it.data)
        }
    }

    /**
     * Builds a single-line OrderStore with DiscPct as the EXTRA1 discount, works out the total
     * discount on quantity times price, and writes TotalAmount and DiscAmount onto the source row.
     * E.g. qty 3, price 10.00 and a total discount of 4.50 give TotalAmount 25.50 with 2 value
     * decimals.
     */
    fun calculateLine(app: Application, documentId: String, itemData: StoreItemData) {
        val discAllowed = itemData[DISC_ALLOWED]
        val docRetail = itemData[RETAIL] == "1"
        val valueDecs = itemData["valueDecs"]?.toString()?.toIntOrNull() ?: 2
        val customerId = itemData[CUSTOMER_ID]?.toString()
        val companyId = itemData[COMPANY_ID]?.toString()
        val companySiteId = itemData[COMPANY_SITE_ID]?.toString()
        // calculateAll stores VAT as a BigDecimal; any other type or a missing value ends the
        // method without writing anything.
        val vatPercent = itemData[VAT] as? BigDecimal ?: return
        val lineDiscountDetail = LineDiscountDetails()
        // A missing or non-numeric DiscPct, ItemQty or ItemPrice also ends the method without
        // writing.
        lineDiscountDetail.discountPercent = itemData["DiscPct"]?.toString()?.toBigDecimalOrNull() ?: return
        val qty = itemData["ItemQty"]?.toString()?.toBigDecimalOrNull() ?: return
        val price = itemData["ItemPrice"]?.toString()?.toBigDecimalOrNull() ?: return
        // create the store
        val store = OrderStore(key)
        store.discountsCursor = discountCursor
        // create discount calculator
        val discountCalculator = DiscountCalculator(app, store, documentId, customerId, null, companyId, companySiteId, docRetail)
        val row = CursorRow().apply{
            put("DiscAllowed", discAllowed)
            put("CrmSalesItemId", itemData["CrmSalesItemId"])
            put("LineType", "1")
            put("ItemId", itemData["ItemId"])
            put("CompanyItemId", itemData["CompanyItemId"])
        }
        val storeItem = store.addItem(row)
        val orderStoreItem = storeItem as? OrderStoreItem
        if (orderStoreItem != null) {
            orderStoreItem.lineDiscountData.discountDetails.put(DiscountType.EXTRA1_DISCOUNT.toInt(), lineDiscountDetail)
            val rawValue = qty.multiply(price) // quantity times unit price
            discountCalculator.calculateTotalDiscountValue(row, rawValue, vatPercent).setScale(2, BigDecimal.ROUND_HALF_UP)
            val totalDiscAmount = discountCalculator.calculateTotalDiscountValue(row, rawValue, vatPercent).setScale(2, BigDecimal.ROUND_HALF_UP)
            val discountDetails = orderStoreItem.lineDiscountData.getDiscountByTypeId(DiscountType.EXTRA1_DISCOUNT.toInt())
            // Zero when the line holds no EXTRA1 detail or its value is null.
            val discountValue = discountDetails?.discountValue  ?: BigDecimal.ZERO
            itemData.getSourceRow()!!.put("TotalAmount", rawValue.subtract(totalDiscAmount).setScale(valueDecs, BigDecimal.ROUND_HALF_UP))
            itemData.getSourceRow()!!.put("DiscAmount", discountValue)
            // Keeps this store's cursor so the next store, in either method, starts from it.
            store.discountsCursor?.apply {
                discountCursor = this
            }
        }
    }

    /**
     * Converts a loaded price between VAT-inclusive and VAT-exclusive to match the document. E.g.
     * price 10.00, VAT 24 and a retail document with a non-retail item give 10.00 × 124 / 100 =
     * 12.40; a non-retail document with a retail item turns 12.40 back into 10.00. When neither is
     * retail the price is returned unchanged.
     */
    private fun calculateUnitPrice(
        savedPrice: String?,
        price: BigDecimal,
        vat: BigDecimal,
        itemRetail: Boolean,
        docRetail: Boolean,
        priceDecs: Int
    ): BigDecimal {
        if (savedPrice != null) // a price already on the line is kept as is
            // A non-numeric saved price makes the BigDecimal constructor throw
            // NumberFormatException.
            return BigDecimal(savedPrice).setScale(priceDecs, BigDecimal.ROUND_HALF_UP)
        var updatedPrice = price
        if (docRetail && itemRetail) // no modification needed if both item price and customer document is retail (prices include VAT)
            return price
        if (docRetail) // document is retail (prices include VAT) and the item price excludes VAT
            updatedPrice = price.multiply(vat.add(cent)).divide(cent, 4).setScale(priceDecs, BigDecimal.ROUND_HALF_UP)
        else if (itemRetail) {// document prices exclude VAT, but the item price includes VAT
            updatedPrice = price.multiply(cent).divide(cent.add(vat), 4).setScale(priceDecs, BigDecimal.ROUND_HALF_UP)
        }
        return updatedPrice
    }

    /**
     * A VatPercent already on the item wins. Otherwise the VAT status comes from the customer site
     * for non-retail items and from the company site for retail ones. It is then matched
     * case-insensitively against VatAssignments and VatCategories to get the percentage.
     */
    internal suspend fun calculateVatPercent(
        item: StoreItem,
        itemVatTypeId: String,
        retail: Boolean,
        customerSiteId: String,
        companySiteId: String
    ): BigDecimal {
        val existingVatPercent = item.data["VatPercent"]?.toString()
        if (existingVatPercent != null)
            return BigDecimal(existingVatPercent)
        var vatSql = if (!retail)
            "select VATStatusId from CustomerSites where CustomerSiteId = '${customerSiteId.escapeSql()}'"
        else
            "select SiteVATStatusId from CompanySites where CompanySiteId = '${companySiteId.escapeSql()}'"

        // A failing status query throws, but an empty result gives zero without caching it on the
        // item.
        val siteVatStatusId = repo.loadSingleLineQuery(vatSql).getOrThrow.entries.firstOrNull()?.value ?: return BigDecimal.ZERO
        vatSql = "select Percentage" +
                "        from VatAssignments va" +
                "        inner join VatCategories vc on lower(va.VatCategoryId)=lower(vc.VatCategoryId)" +
                "    where lower(ItemVatTypeId)=lower('${itemVatTypeId.escapeSql()}') and lower(SiteVatStatusId)=lower('${siteVatStatusId.escapeSql()}')"
        // A failed or empty percentage lookup counts as 0.
        val resultPerc = repo.loadSingleLineQuery(vatSql).getOrNull()?.entries?.firstOrNull()?.value ?: "0"
        val percentage = BigDecimal(resultPerc).setScale(2, BigDecimal.ROUND_HALF_UP)
        // Cached on the row so the next call for this item returns it at once.
        item.data.getSourceRow()!!.put("VatPercent", percentage)
        return percentage
    }

    /**
     * Gives 0.00 when there is no payment term or no matching discount row; otherwise the first
     * row's Discount, rounded to 2 decimals.
     */
    internal suspend fun calculatePaymentTermDiscount(
        companyId: String,
        companySiteId: String,
        paymentTermId: String?
    ): BigDecimal {
        var discount = "0"
        if (paymentTermId != null) {
            // rows of the given company sort before those of the system company, and the first row is used
            val discountQuery = "SELECT da.Discount," +
                    "           CASE WHEN (da.CompanyId = sys.CompanyId) THEN 1 ELSE 0 END AS sysCompany," +
                    "           CASE WHEN (da.CompanySiteId = sysCs.CompanySiteId) THEN 1 ELSE 0 END AS sysSite" +
                    "       FROM discounts da" +
                    " LEFT JOIN Companies sys ON sys.isSystem = 1" +
                    " LEFT JOIN CompanySites sysCs ON sysCs.CompanyId = da.CompanyId" +
                    " AND  sysCs.isSystem = 1" +
                    "     WHERE DomainId = 4" +
                    "        AND ((da.CompanyId = '${companyId.escapeSql()}' AND " +
                    "                (da.CompanySiteID = '${companySiteId.escapeSql()}' OR  da.CompanySiteId = sysCs.CompanySiteId) ) " +
                    "            OR da.CompanyId = sys.CompanyId)" +
                    "        AND PaymentTermId = '${paymentTermId.escapeSql()}' " +
                    "  ORDER BY sysCompany, sysSite"
            // Ascending order puts 0 flags first, so within the chosen company a row for the exact
            // site comes before one for the system site.
            val entry = repo.loadSingleLineQuery(discountQuery).getOrNull()?.entries?.firstOrNull()?.value
            if (entry != null)
                discount = entry
        }

        return BigDecimal(discount).setScale(2, BigDecimal.ROUND_HALF_UP)
    }

}
