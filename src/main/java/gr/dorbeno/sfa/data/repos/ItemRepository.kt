/*
 * Loads what the item screens show from the local database, and loads stock balances from a remote
 * service when a preference selects it. loadItemData turns one item row into an ItemInfoData: the
 * company item id, the title and up to three measurement units, each with its decimals, conversion
 * direction and factor. loadBalances needs that ItemInfoData to round each warehouse balance,
 * convert it into the second and third units, and add company, site and warehouse names.
 * loadItemAttributeData and loadItemLinksData stand alone and turn attribute and link rows into
 * display lists. Each method does its work inside tryRunCatching and returns a Result.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import gr.dorbeno.sfa.activities.items.models.ItemAttributesData
import gr.dorbeno.sfa.activities.items.models.ItemBalanceData
import gr.dorbeno.sfa.activities.items.models.ItemInfoData
import gr.dorbeno.sfa.activities.items.models.ItemLinksData
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.ItemBalanceEntity
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.utils.toDbVal
import gr.dorbeno.sfa.utils.toUUIDOrNull
import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.log.LogCat
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

/**
 * Repository for item details; it hands every injected manager to AppRepository and adds no state
 * of its own, so its methods can be called in any order except that loadBalances needs the output
 * of loadItemData.
 */
class ItemRepository(app: Application, dm: DBManager, fm: FileManager, prefs: IPreferences, client: IClient, btm: BTManager) : AppRepository(app, dm, fm, prefs, client, btm) {

    companion object {
        const val TAG                       = "ItemRepository"
    }

    /**
     * Builds the item header and unit setup for one item. A missing company item id, first unit
     * code, first unit decimals, or a factor that an active conversion needs makes it throw a
     * message with a sub-code (01.0 to 01.5), so callers can tell which column was missing.
     */
    suspend fun loadItemData(companyId: UUID?, itemId: UUID?) : Result<ItemInfoData> {
        return tryRunCatching  {
            // mu2m and mu3m encode the conversion direction for units B and C. The value is null
            // when the unit is absent or its relation type is 4. It is 0 (divide) only when the
            // calculation type is 2 and the factor is non-zero. Every other case gives 1
            // (multiply). The OR on sys.isSystem lets the item match for any company once some
            // company is flagged isSystem = 1.
            val sql = "SELECT i.CompanyItemId, " +
                    "       i.Description, " +
                    "       mu1.Code mu1, " +
                    "       mu2.Code mu2," +
                    "       mu3.Code mu3," +
                    "       mu1.Decimals mu1d," +
                    "       mu2.Decimals mu2d," +
                    "       mu3.Decimals mu3d," +
                    "       CASE " +
                    "          WHEN (i.MeasurementUnitBId IS NULL OR i.MeasurementUnitRelationTypeAB = 4) THEN null " +
                    "         WHEN (i.MeasurementUnitCalculationTypeAB = 2 AND coalesce(i.ABFactorRatio,0) <> 0) THEN 0 " +
                    "         ELSE 1 " +
                    "       END AS mu2m, " +
                    "       CASE " +
                    "          WHEN (i.MeasurementUnitCId IS NULL OR i.MeasurementUnitRelationTypeAC = 4)  THEN null " +
                    "         WHEN (i.MeasurementUnitCalculationTypeAC = 2 AND coalesce(i.ACFactorRatio,0) <> 0) THEN 0 " +
                    "         ELSE 1 " +
                    "       END AS mu3m," +
                    "       i.ABFactorRatio," +
                    "       i.ACFactorRatio," +
                    "       sys.isSystem " +
                    " FROM items i " +
                    "    LEFT JOIN MeasurementUnits mu1 ON i.MeasurementUnitAId = mu1.MeasurementUnitId " +
                    "   LEFT JOIN MeasurementUnits mu2 ON i.MeasurementUnitBId = mu2.MeasurementUnitId " +
                    "   LEFT JOIN MeasurementUnits mu3 ON i.MeasurementUnitCId = mu3.MeasurementUnitId " +
                    "   LEFT JOIN Companies sys ON sys.isSystem = 1 " +
                    "WHERE i.ItemId = ${itemId.toDbVal()} " +
                    "AND (i.CompanyId = ${companyId.toDbVal()} OR sys.isSystem = 1)"

            // Expects a single row, and a failed read throws the formatted message with code 01.
            val queryResult = loadSingleLineQuery(sql).getOrThrow("Υπήρξε πρόβλημα κατά την ανάγνωση από τη βάση δεδομένων(%s)", "01")


            // A missing description falls back to a fixed text, but the company item id must parse
            // as a UUID because balances and the remote request depend on it.
            val itemTitle    = queryResult.opt<String>("Description") ?: getString("Άγνωστο Προϊόν")
            val companyItemId   = queryResult.opt<String>("CompanyItemId")?.toUUIDOrNull() ?: throw Throwable(getString("Υπήρξε πρόβλημα κατά την ανάγνωση από τη βάση δεδομένων(%s)", "01.0"))

            // The first unit is required; balance1 is always expressed in it and rounded to its
            // decimals.
            val mu1Title     = queryResult.opt<String>("mu1") ?: throw Throwable(getString("Υπήρξε πρόβλημα κατά την ανάγνωση από τη βάση δεδομένων(%s)", "01.1"))
            val mu1Decimals  = queryResult.opt<String>("mu1d")?.toIntOrNull() ?: throw  Throwable(getString("Υπήρξε πρόβλημα κατά την ανάγνωση από τη βάση δεδομένων(%s)", "01.2"))

            val mu2Title     = queryResult.opt<String>("mu2")
            // With no second unit the decimals default to 0. When the unit exists, its decimals
            // must be present and numeric.
            val mu2Decimals  : Int = when(mu2Title){
                null -> 0
                else -> queryResult.opt<String>("mu2d")?.toIntOrNull() ?: throw  Throwable(getString("Υπήρξε πρόβλημα κατά την ανάγνωση από τη βάση δεδομένων(%s)", "01.3"))
            }

            // A query value of "1" becomes true (multiply). Any other non-null value, in practice
            // "0", becomes false (divide). SQL null stays null and means no conversion.
            val mu2Multiply  : Boolean? = queryResult.opt<String>("mu2m")?.let {it == "1"}
            LogCat.log(ItemRepositoryLoadItemDataClosure2(mu2Multiply, queryResult))
            // A factor is read only when a direction exists, and then it must parse as a
            // BigDecimal. The SQL gives 0 only for a non-zero ratio, so the later divide never
            // divides by zero.
            val mu2Factor    : BigDecimal? = when(mu2Multiply){
                null -> null
                else -> queryResult.opt<String>("ABFactorRatio")?.toBigDecimalOrNull() ?: throw  Throwable(getString("Υπήρξε πρόβλημα κατά την ανάγνωση από τη βάση δεδομένων(%s)", "01.4"))
            }

            val mu3Title     = queryResult.opt<String>("mu3")
            // Same rule as the second unit: no third unit means 0 decimals.
            val mu3Decimals  : Int = when(mu3Title){
                null -> 0
                else -> queryResult.opt<String>("mu3d")?.toIntOrNull() ?: throw  Throwable(getString("Υπήρξε πρόβλημα κατά την ανάγνωση από τη βάση δεδομένων(%s)", "01.3"))
            }

            // Unit C follows exactly the rules used for unit B, with mu3m and ACFactorRatio; null
            // again means the third balance column stays empty.
            val mu3Multiply  : Boolean? = queryResult.opt<String>("mu3m")?.let {it == "1"}
            val mu3Factor    : BigDecimal? = when(mu3Multiply){
                null -> null
                else -> queryResult.opt<String>("ACFactorRatio")?.toBigDecimalOrNull() ?: throw  Throwable(getString("Υπήρξε πρόβλημα κατά την ανάγνωση από τη βάση δεδομένων(%s)", "01.5"))
            }

            // The last expression of the block is the value that tryRunCatching wraps into the
            // Result.
            ItemInfoData(
                companyItemId,
                itemTitle,
                mu1Title,
                mu1Decimals,
                mu2Title,
                mu2Decimals,
                mu2Multiply,
                mu2Factor,
                mu3Title,
                mu3Decimals,
                mu3Multiply,
                mu3Factor
            )
        }
    }

    /**
     * Produces one ItemBalanceData per warehouse, from the remote service or local tables
     * depending on preferences. Rows whose ids do not parse, or whose company, site or warehouse
     * title cannot be found, are skipped rather than failing the whole load.
     */
    suspend fun loadBalances(itemId: UUID, itemInfo: ItemInfoData) : Result<List<ItemBalanceData>> {
        return tryRunCatching {
            val itemBalances = mutableListOf<ItemBalanceData>()

            // Load ItemBalances
            val listOfBalances : List<ItemBalanceEntity>
            // showOnlineBalances chooses the source; both branches must assign listOfBalances
            // exactly once, because it is a val declared without an initializer.
            when(prefs.showOnlineBalances){
                true -> {
                    val response = galaxyRequest { token, device ->
                        service.getItemBalances(token, device, itemInfo.itemId.toString())
                    }

                    // An empty body throws a "no data" message. An unsuccessful response throws
                    // with the HTTP code and message, and the value from getError becomes the
                    // cause.
                    if (response.isSuccessful)
                        listOfBalances = response.body() ?: throw Throwable(getString("Δεν βρέθηκαν δεδομένα προς φόρτωση"))
                    else
                        throw Throwable("${response.code()} : ${response.message()}", getError(response))

                }

                false -> {
                    // exVanUse selects the van-stock query, which sums InitialLoad, ReturnQuantity
                    // and Quantity per warehouse with nulls taken as 0. For example, null, 3 and 5
                    // give 8, and warehouses whose sum is 0 are dropped by HAVING.
                    val sql = when(prefs.exVanUse){
                        true -> "SELECT " +
                                " wh.CompanyId, wh.CompanySiteId AS CompanySiteId, wh.WarehouseId AS WarehouseId," +
                                " sum(ifNull(uib.InitialLoad,0) + ifNull(uib.ReturnQuantity,0) + IfNull(uib.Quantity,0)) AS WarehouseBalance ," +
                                " ifNull(ib.CheckBalance, '') AS CheckBalance " +
                                "FROM Warehouses wh " +
                                "LEFT JOIN UseItemBalance uib ON uib.WarehouseId = wh.WarehouseId " +
                                "LEFT JOIN ItemBalances ib on ib.WarehouseId = wh.WarehouseId " +
                                "LEFT JOIN Items i ON i.CompanyItemId = uib.ItemCompanyId AND i.CompanyItemId = ib.ItemCompanyId " +
                                "WHERE i.ItemId = ${itemId.toDbVal()} " +
                                "GROUP BY wh.CompanyId, wh.CompanySiteId, wh.WarehouseId " +
                                "HAVING WarehouseBalance <> 0;"

                        // Without the van-stock setting, each warehouse's stored ItemBalances
                        // balance is read directly, with a missing balance taken as 0 and a
                        // missing CheckBalance as an empty string.
                        false -> "SELECT wh.CompanyId, " +
                                "wh.CompanySiteId AS CompanySiteId, " +
                                "wh.WarehouseId AS WarehouseId, " +
                                "ifNull(ib.balance,0) AS WarehouseBalance, " +
                                "ifNull(ib.CheckBalance, '') AS CheckBalance " +
                                "FROM Warehouses wh " +
                                "JOIN ItemBalances ib ON ib.WarehouseId = wh.WarehouseId " +
                                "WHERE ib.ItemId = ${itemId.toDbVal()} " +
                                "AND WarehouseBalance <> 0;"
                    }

                    val queryResult = loadQuery(sql).getOrThrow("Υπήρξε πρόβλημα κατά την ανάγνωση από τη βάση δεδομένων(%s)", "02")

                    listOfBalances = queryResult.mapNotNull {
                        ItemBalanceEntity(
                            companyId         = it.opt<String>("CompanyId") ?: return@mapNotNull null,
                            companySiteId     = it.opt<String>("CompanySiteId") ?: return@mapNotNull null,
                            warehouseId       = it.opt<String>("WarehouseId") ?: return@mapNotNull null,
                            itemCompanyId     = itemId.toString(),
                            balance           = it.opt<String>("WarehouseBalance")?.toDoubleOrNull() ?: return@mapNotNull null,
                            checkBalance      = it.opt<String>("CheckBalance")?.toDoubleOrNull()
                        )
                    }
                }
            }

            // Load Companies
            val companies = listOfBalances.mapNotNull { it.companyId.toUUIDOrNull() }.distinct()
            // Names are fetched in one IN query per kind, with duplicate ids removed first,
            // instead of one query per balance row.
            val queryCompanyNames = "SELECT CompanyId, Title FROM Companies WHERE CompanyId IN (${companies.joinToString (transform = ItemRepositoryLoadBalancesAllCompanyNamesClosure)})"

            val companiesQueryResult = loadQuery(queryCompanyNames).getOrThrow("Υπήρξε πρόβλημα κατά την ανάγνωση από τη βάση δεδομένων(%s)", "03")

            // Load Sites
            val sites = listOfBalances.mapNotNull { it.companySiteId.toUUIDOrNull() }.distinct()
            val queryCompanySitesNames = "SELECT CompanySiteId, Title FROM CompanySites WHERE CompanySiteId IN (${sites.joinToString (transform = ItemRepositoryLoadBalancesAllCompanySiteNamesClosure)})"

            val sitesQueryResult = loadQuery(queryCompanySitesNames).getOrThrow("Υπήρξε πρόβλημα κατά την ανάγνωση από τη βάση δεδομένων(%s)", "04")

            // Load Warehouses
            val warehouses = listOfBalances.mapNotNull { it.warehouseId.toUUIDOrNull() }.distinct()
            val queryWarehousesNames = "SELECT WarehouseId, Description FROM Warehouses WHERE WarehouseId IN (${warehouses.joinToString (transform = ItemRepositoryLoadBalancesAllWarehouseNamesClosure)})"
            val warehousesQueryResult = loadQuery(queryWarehousesNames).getOrThrow("Υπήρξε πρόβλημα κατά την ανάγνωση από τη βάση δεδομένων(%s)", "05")

            // Each balance needs all three titles. A missing one makes continue skip that balance,
            // so the result can be shorter than listOfBalances.
            for (balance in listOfBalances) {
                val companyId       = balance.companyId.toUUIDOrNull() ?: continue
                val site            = balance.companySiteId.toUUIDOrNull() ?: continue
                val warehouse       = balance.warehouseId.toUUIDOrNull() ?: continue

                // The ids are compared ignoring case, because UUID.toString() yields lowercase
                // while stored ids may be uppercase.
                val companyRow      = companiesQueryResult.firstOrNull { companyId.toString().equals(it["CompanyId"], true) } ?: continue
                val companyTitle    = companyRow.opt<String>("Title") ?: continue

                val siteRow         = sitesQueryResult.firstOrNull  { site.toString().equals(it["CompanySiteId"], true) } ?: continue
                val siteTitle       = siteRow.opt<String>("Title")  ?: continue

                val warehouseRow    = warehousesQueryResult.firstOrNull  { warehouse.toString().equals(it["WarehouseId"], true) } ?: continue
                val warehouseDescription = warehouseRow.opt<String>("Description")  ?: continue

                // The Double goes through its string form so that BigDecimal sees the printed
                // value and not the binary one. For example, 12.345 with 2 decimals becomes 12.35
                // under HALF_UP.
                val balance1: BigDecimal = BigDecimal(balance.balance.toString()).setScale(itemInfo.mu1Decimals, RoundingMode.HALF_UP)
                val balance2: BigDecimal? =
                    when {
                        // A multiply conversion rounds the product to the unit's decimals. For
                        // example, 12.50 times factor 6 with 0 decimals gives 75.
                        itemInfo.mu2Factor != null && itemInfo.mu2Multiply == true  -> balance1.multiply(itemInfo.mu2Factor).setScale(itemInfo.mu2Decimals, RoundingMode.HALF_UP)
                        // A divide conversion rounds during division. For example, 12.50 divided
                        // by factor 6 with 2 decimals gives 2.08. With no factor or direction, the
                        // balance for that unit is null.
                        itemInfo.mu2Factor != null && itemInfo.mu2Multiply == false -> balance1.divide(itemInfo.mu2Factor, itemInfo.mu2Decimals, RoundingMode.HALF_UP)
                        else -> null
                    }
                val balance3: BigDecimal? =
                    when {
                        itemInfo.mu3Factor != null && itemInfo.mu3Multiply == true  -> balance1.multiply(itemInfo.mu3Factor).setScale(itemInfo.mu3Decimals, RoundingMode.HALF_UP)
                        itemInfo.mu3Factor != null && itemInfo.mu3Multiply == false -> balance1.divide(itemInfo.mu3Factor, itemInfo.mu3Decimals, RoundingMode.HALF_UP)
                        else -> null
                    }
                // The check balance is rounded half-up to mu1Decimals, like balance1, so extra
                // fractional digits are rounded away.
                val checkBalance : String? = balance.checkBalance?.let { BigDecimal(it.toString()).setScale(itemInfo.mu1Decimals, RoundingMode.HALF_UP).toString() }


                // The numbers are stored as plain strings at their set scale, so trailing zeros
                // such as 12.50 are kept for display.
                itemBalances.add(
                    ItemBalanceData(
                        itemId          = itemId,
                        companyId       = companyId,
                        company         = companyTitle,
                        companySiteId   = site,
                        companySite     = siteTitle,
                        warehouseId     = warehouse,
                        warehouse       = warehouseDescription,
                        balance1        = balance1.toString(),
                        balance2        = balance2?.toString(),
                        balance3        = balance3?.toString(),
                        checkBalance    = checkBalance
                    )
                )
            }

            itemBalances
        }
    }

    /**
     * Returns one display row per attribute value of the item; an item without attributes gives an
     * empty list.
     */
    suspend fun loadItemAttributeData(itemId: UUID) : Result<MutableList<ItemAttributesData>> {
        return tryRunCatching  {

            val listData = mutableListOf<ItemAttributesData>()
            // The value is formatted in SQL by AttributeKind. Kind 2 becomes two decimals, kinds 3
            // and 4 become integers, kind 5 becomes day/month/year, kind 6 becomes a yes or no
            // text, and kind 7 becomes the lookup description. Unknown kinds give an empty string.
            val sql = """
                SELECT
                    a.Description AS Description,
                    CASE
                        WHEN a.AttributeKind = 1 THEN ia.FldString
                        WHEN a.AttributeKind = 2 THEN printf('%.2f', ia.FldDecimal)
                        WHEN a.AttributeKind IN (3, 4) THEN printf('%d', ia.FldDecimal)
                        WHEN a.AttributeKind = 5 THEN strftime('%d/%m/%Y', ia.FldDateTime)
                        WHEN a.AttributeKind = 6 THEN CASE WHEN ia.FldBoolean = 1 THEN 'Ναι' ELSE 'Όχι' END
                        WHEN a.AttributeKind = 7 THEN al.Description
                        ELSE ''
                    END AS Value
        
                FROM ItemAttributes ia
                JOIN Attributes a ON ia.AttributeId = a.AttributeId
                LEFT JOIN AttributeLookups al ON al.AttributeLookupId = ia.FldAtloId
                WHERE ia.ItemId = '$itemId'
            """.trimIndent()
            val queryResult = loadQuery(sql).getOrThrow("Υπήρξε πρόβλημα κατά την ανάγνωση από τη βάση δεδομένων(%s)", "01")

            // Each row gets a fresh random UUID as itemId, so ids differ between calls. A null
            // description uses a fixed fallback text, and a null value shows as "-".
            queryResult.forEach {
                listData.add(
                    ItemAttributesData(
                        itemId      = UUID.randomUUID(),
                        description = it.opt<String>("Description") ?: getString("Άγνωστο Προϊόν"),
                        value       = it.opt<String>("Value") ?: "-"
                    )
                )
            }
            listData
        }
    }

    /**
     * Returns the item's links sorted by description; each row gets a random UUID, and a missing
     * link becomes an empty string.
     */
    suspend fun loadItemLinksData(itemId: UUID) : Result<MutableList<ItemLinksData>> {
        return tryRunCatching {
            val listData = mutableListOf<ItemLinksData>()
            // Links are matched by EntityId equal to the item id.
            val sql = """
                SELECT Description, Link
                FROM Links     
                WHERE EntityId = '$itemId'
                ORDER BY Description
            """.trimIndent()
            val queryResult = loadQuery(sql).getOrThrow("Υπήρξε πρόβλημα κατά την ανάγνωση από τη βάση δεδομένων(%s)", "01")

            queryResult.forEach {
                listData.add(
                    ItemLinksData(
                        itemId      = UUID.randomUUID(),
                        description = it.opt<String>("Description") ?: getString("Άγνωστο Προϊόν"),
                        link        = it.opt<String>("Link") ?: ""
                    )
                )
            }
            listData
        }
    }
}
