package gr.dorbeno.sfa.documents.order.store.items

import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.utils.MultiLinesQueryResult
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.query.QueryParts
import gr.dorbeno.sfa.utils.query.QueryUtils

/**
 * Handles the items updating. The query of the update action's main entity is resolved against
 * the order header and used to refresh the data of the items of the store.
 */
class StoreItemsUpdater(private val store: OrderStore, private val headerData: CursorRow, updateAction: ContextAction) {

    /**
     * The query that will 'retrieve' the data to be displayed to the user
     */
    private var query: QueryParts = updateAction.mainEntity().queryInfo.query.copy()

    /**
     * Key column used by getItemData and getItemsData when no keyColumn is passed; when it is null
     * and no key is given, both lookups return nothing.
     */
    @JvmField
    val filterColumn: String? = updateAction.getParamValue("filterColumn")

    //Perform basic query resolution
    init {
        // Runs once per updater, so the header values are fixed into the select for every later
        // lookup.
        resolveQueryParams()
    }

    /**
     * Replaces the query parameters with the respective values
     */
    private fun resolveQueryParams() {
        // Placeholders without a header value are replaced with an empty string, and the values
        // are inserted into the select without quoting.
        query.select = query.select.replace("[[CompanyId]]", headerData.getString("o.CompanyId", ""))
            .replace("[[CompanySiteId]]", headerData.getString("o.CompanySiteId", ""))
            .replace("[[CustomerId]]", headerData.getString("o.CustomerId", ""))
            .replace("[[CustomerSiteId]]", headerData.getString("o.CustomerSiteId", ""))
            .replace("[[DocTypeId]]", headerData.getString("o.DocumentTypeId", ""))
            .replace("[[WarehouseId]]", headerData.getString("o.WarehouseId", ""))
    }

    /**
     * This should act as the main updater. The data of all the stored items is queried by their
     * IAKey and the price related fields of every item found are updated.
     */
    fun updateItems() {
        LogCat.log { "Running updater" }

        val orderStoredItems = store.orderStoredItems
        // Items without an IAKey are skipped here, so they are never queried.
        val iaKeys = mutableListOf<String>()
        orderStoredItems.forEach {itemData->
            itemData.data["IAKey"]?.toString()?.let {iaKeys.add(it)}
        }

        // One query fetches all items, keyed by IAKey, instead of one query per item.
        val newQueryData = getItemsData(iaKeys, "IAKey")

        store.orderStoredItems.forEach {itemData->
            val iaKey = itemData.data["IAKey"]?.toString()?: ""
            // Items with no IAKey or no matching row keep their current data unchanged.
            val newData = newQueryData[iaKey]?: return@forEach

            // Cleared so the price set below is treated as given rather than calculated.
            itemData.isUnitPriceCalculated = false

            store.change(itemData, "DiscAllowed", newData.get("DiscAllowed"), false)
            store.change(itemData, "PriceListId", newData.get("PriceListId"), false)
            store.change(itemData, "PriceListVersionId", newData.get("PriceListVersionId"), false)
            store.change(itemData, "PriceIncludesVAT", newData.get("PriceIncludesVAT"), false)
            // OriginalPrice is always cleared, even though the row has no such value.
            store.change(itemData, "OriginalPrice", null, false)
            store.change(itemData, "balance", newData.get("balance"), false)
            store.change(itemData, "checkedBalance", newData.get("checkedBalance"), false)

            // Price is changed last and without the false flag, after all the fields it may depend
            // on are set.
            store.change(itemData, "Price", newData.get("price"))
        }

    }

    /**
     * Retrieves the new data of a basic item of the store
     * @param itemID The ID of the item to get the data for
     * @param keyColumn   The column to search the ID into, if anything other that the default should be used.
     * By default uses the current 'filterColumn'
     */
    @JvmOverloads
    fun getItemData(itemID: String, keyColumn: String? = null): CursorRow? {
        val filterCol = keyColumn ?: filterColumn
        if (filterCol != null) {
            // quotes are doubled so that the ID stays inside the SQL string literal
            query.additionalFilter = "$filterCol='${itemID.replace("'", "''")}'"
            val query = QueryUtils.resolveQuery(query.toString())
            return SingleLineQueryResult().cursorRowFromQuery(query)
        }

        return null
    }

    /**
     * Retrieves the new data of the given items, keyed by the value of the key column.
     */
    @JvmOverloads
    fun getItemsData(itemsID: List<String>, keyColumn: String? = null): HashMap<String, CursorRow> {
        // Each ID is quoted and its quotes doubled, e.g. [a, b'c] becomes 'a','b''c'. An empty
        // list gives '' which matches no row.
        val quotedIds = itemsID.joinToString(prefix = "'", separator = "','", postfix = "'") { it.replace("'", "''") }
        val filterCol = keyColumn ?: filterColumn

        if (filterCol != null) {
            // This overwrites the shared query's filter, so the last lookup's filter stays on the
            // query.
            query.additionalFilter ="$filterCol in (${quotedIds})"
            val query = QueryUtils.resolveQuery(query.toString())
            return MultiLinesQueryResult().getCursorRowsFromQuery(query, filterCol)
        }

        return HashMap()
    }
}
