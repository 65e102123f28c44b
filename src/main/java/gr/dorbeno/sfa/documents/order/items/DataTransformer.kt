/*
 * Expands one item cursor row into one or more order lines. If AttributeQuantities is present,
 * each newline-separated entry becomes its own line with its own attribute ids and quantity.
 * Otherwise a single line keeps the row's attributes, quantity and searched barcode. For each
 * line, copy builds a fresh row with normalized keys and new ids, then fixRow writes into that
 * copy. fixRow looks up a matching alternative code, sets the alternative quantity and measurement
 * unit fields, runs the measurement-unit calculations and appends the attribute descriptions.
 */
package gr.dorbeno.sfa.documents.order.items

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.order.store.mu.MeasurementUnitsHandler
import gr.dorbeno.sfa.documents.order.store.mu.SFAMUValuesProvider
import gr.dorbeno.sfa.utils.bigDecimalFromObject

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.UUID

class DataTransformer : ItemDataTransformer() {

    /**
     * A null row gives an empty list; otherwise the result holds one row per AttributeQuantities
     * entry, or exactly one row.
     */
    override fun transformData(data: CursorRow?): List<CursorRow> {
        if (data == null) return emptyList()  // Return empty list if data is null
        val ret = mutableListOf<CursorRow>()

        if (data.getString("AttributeQuantities") != null) {
            val attributeQuantities = data.getString("AttributeQuantities")?.split("\n") ?: emptyList()

            for (line in attributeQuantities) {
                // Each entry must contain at least one '|'. The text after the last '|' is the
                // quantity and up to three ids come before it, so "A|B|5" gives part1 A, part2 B,
                // part3 null and quantity "5".
                val idx = line.lastIndexOf("|")
                val firstPart = line.substring(0, idx)
                val parts = firstPart.split("|")

                val part1 = parts[0]
                val part2 = if (parts.size > 1) parts[1] else null
                val part3 = if (parts.size > 2) parts[2] else null

                val part4IdxStart = line.lastIndexOf("|") + 1
                val part4 = line.substring(part4IdxStart)
                // The quantity text is parsed using the item's muDecimals1 value as its decimals.
                val decimals = data.getInt("muDecimals1")
                val qty = part4.bigDecimalFromObject(decimals)

                val newRow = copy(data)
                // No searched barcode is passed here, so entries from AttributeQuantities are
                // matched to alternative codes by attributes only.
                fixRow(newRow, part1, part2, part3, qty, null)
                ret.add(newRow)
            }
        } else {
            // Only this branch passes SearchedBarcode, so the barcode can drive the
            // alternative-code lookup and the quantity conversion in fixRow.
            val newRow = copy(data)
            val part1 = data.getString("attrlookupid1")
            val part2 = data.getString("attrlookupid2")
            val part3 = data.getString("attrlookupid3")
            val searchCode = data.getString("SearchedBarcode")
            val qty = data.getBigDecimal("QuantityUnit1", data.getInt("muDecimals1"))

            fixRow(newRow, part1, part2, part3, qty, searchCode)
            ret.add(newRow)
        }

        return ret
    }




    /**
     * Keys are matched case-insensitively. linetype, itemnature, price and PriceIncludesVAT are
     * rewritten with fixed casing, and every other key keeps its original spelling.
     */
    private fun copy(data: CursorRow): CursorRow {
        val ret = CursorRow()
        for ((key, value) in data.data.entries) {
            when (key.lowercase(Locale.ENGLISH)) {
                "linetype" -> ret.put("LineType", value)
                "itemnature" -> ret.put("ItemNature", value)
                "price" -> ret.put("Price", value)
                "description" -> {
                    val customName = data.data["CDescription"]
                    // The test is true when CDescription is missing, null or blank, so the item's
                    // own description stays; only a non-blank custom name replaces it. The code
                    // key follows the same rule with CCode.
                    if (customName?.toString()?.isBlank() != false) {
                        ret.put(key, value)
                    } else {
                        ret.put(key, customName)
                    }
                }
                "code" -> {
                    val customCode = data.data["CCode"]
                    if (customCode?.toString()?.isBlank() != false) {
                        ret.put(key, value)
                    } else {
                        ret.put(key, customCode)
                    }
                }
                "PriceIncludesVAT".lowercase(Locale.ENGLISH) -> ret.put("PriceIncludesVAT", value)
                else -> if (key != "linegid") ret.put(key, value)
            }

        }

        // One new UUID fills both line ids, so each produced row is distinct even when several
        // come from the same source, whose "linegid" was skipped above.
        val guid = UUID.randomUUID()
        ret.put("linegid", guid)
        ret.put("DocumentLineId", guid)
        ret.put("totalprice", 0)
        ret.put("Comment1", null)

        return ret
    }

    /**
     * Opens its own helper and readable database for each row, and use closes both when the
     * lookups finish.
     */
    private fun fixRow(newRow: CursorRow, part1: String?, part2: String?, part3: String?, qty: BigDecimal, searchCode: String?) {
        val handler = MeasurementUnitsHandler(SFAMUValuesProvider())

        SFA.getDBHelper().use { dbHelper ->
            dbHelper.readableDatabase.use { db: SQLiteDatabase ->
                val itemId = newRow.getString("ItemId")
                val companyId = newRow.getString("CompanyId")

                // Find the alternative code matching the attributes and/or the searched barcode
                var sqlArgs = emptyArray<String>()
                // Only the first row is used; ordering by IsSystem ascending puts rows whose
                // CompanyId differs from the system company first, since their LEFT JOIN on the
                // row's CompanyId gives a null IsSystem.
                val sql = when {
                    // Query choice: barcode plus attributes, barcode only, attributes only, or no
                    // lookup at all. listOfNotNull drops null ids to match the "is null" clauses,
                    // which take no argument. For example, part2 null and part3 "C" binds [item,
                    // company, part1, "C"] against "AttrLookupId2 is null ... AttrLookupId3 = ?".
                    searchCode != null && part1 != null -> {
                        sqlArgs = listOfNotNull(itemId.toString(), companyId.toString(), part1, part2, part3, searchCode).toTypedArray()
                        "SELECT iac.ItemAterCodeId, iac.Code, sys.IsSystem  FROM ItemAlterCodes iac  LEFT JOIN companies sys ON sys.CompanyId = iac.CompanyId AND sys.IsSystem = 1 " +
                            " WHERE iac.ItemId = ? " +
                            "     AND (iac.CompanyId = ? OR iac.CompanyId = sys.CompanyId)" +
                            "     AND AttrLookupId1 = ? " +
                            "     AND AttrLookupId2 " + (if (part2 == null) "is null" else " = ?") +
                            "     AND AttrLookupId3 " + (if (part3 != null) " = ?" else "is null") +
                            "     AND iac.Code LIKE '%' || ? || '%' " +
                            " ORDER BY IsSystem ASC"
                    }
                    searchCode != null -> {
                        sqlArgs = arrayOf(itemId.toString(), companyId.toString(), searchCode)
                        "SELECT iac.ItemAterCodeId, iac.Code, sys.IsSystem  FROM ItemAlterCodes iac  LEFT JOIN companies sys ON sys.CompanyId = iac.CompanyId AND sys.IsSystem = 1 " +
                            " WHERE iac.ItemId = ?" +
                            "    AND (iac.CompanyId = ? OR iac.CompanyId = sys.CompanyId)" +
                            "    AND iac.Code LIKE '%' || ? || '%' " +
                            " ORDER BY IsSystem ASC"
                    }
                    part1 != null -> {
                        sqlArgs = listOfNotNull(itemId.toString(), companyId.toString(), part1, part2, part3).toTypedArray()
                        "SELECT iac.ItemAterCodeId, iac.Code, sys.IsSystem  FROM ItemAlterCodes iac  LEFT JOIN companies sys ON sys.CompanyId = iac.CompanyId AND sys.IsSystem = 1 " +
                            " WHERE iac.ItemId = ? " +
                            "     AND (iac.CompanyId = ? OR iac.CompanyId = sys.CompanyId)" +
                            "     AND AttrLookupId1 = ? " +
                            "     AND AttrLookupId2 " + (if (part2 == null) "is null" else " = ?") +
                            "     AND AttrLookupId3 " + (if (part3 != null) " = ?" else "is null") +
                            " ORDER BY IsSystem ASC"
                    }
                    else -> null
                }

                var code: String? = null
                var alterId: String? = null

                // Only the first row is read; with no query or no match, code and alterId stay
                // null.
                sql?.let {
                    db.rawQuery(it, sqlArgs).use { cursor: Cursor ->
                        if (cursor.moveToFirst()) {
                            alterId = cursor.getString(0)
                            code = cursor.getString(1)
                        }
                    }
                }

                // Both the code and its id are needed before the unit data of the alternative code
                // is read.
                if (code != null && alterId != null) {
                    try {
                        val sql2 = "SELECT a.Quantity,a.MeasurementUnitId,mu.Code, mu.Decimals FROM itemaltercodes a \nJOIN measurementunits mu on a.MeasurementUnitId = mu.MeasurementUnitId WHERE a.ItemAterCodeId = ?"
                        var altQty = BigDecimal.ZERO
                        var altMeasurementUnitId: String
                        var altMUCode: String

                        // Any failure here, such as an empty result, throws before the puts below
                        // and is caught, so the row then gets none of the alternative fields.
                        db.rawQuery(sql2, arrayOf(alterId)).use { cursor: Cursor ->
                            cursor.moveToFirst()
                            val decimals = cursor.getInt(3)
                            altQty = cursor.getString(0).bigDecimalFromObject(decimals)
                            altMeasurementUnitId = cursor.getString(1)
                            altMUCode = cursor.getString(2)
                        }

                        newRow.put("AlterCode", code)
                        newRow.put("AlternativeItemId", alterId)
                        newRow.put("AlterQty", altQty)
                        newRow.put("AlterMeunID", altMeasurementUnitId)
                        newRow.put("MeasurementUnitAMUCode", altMUCode)

                        // Handle calculations for MU, etc.
                        // if we search by barcode
                        val factor = handler.getBasicQuantity(newRow, "AlterQty")

                        // With a barcode search and a factor other than BigDecimal.ZERO, the
                        // quantity comes from the alternative code. For example, altQty 12, factor
                        // 6 and a qty scale of 2 give 2.00. Otherwise the given qty is kept.
                        val qty1 = if (searchCode != null && factor != BigDecimal.ZERO) altQty.divide(factor, qty.scale(), RoundingMode.HALF_UP) else qty
                        newRow.put("QuantityUnit1", qty1)
                        handler.applyMUCalculations(newRow, "QuantityUnit1", qty1)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // AlterQty and AlterMeunID are written only when they already read as null, so
                    // values carried over from the source row are kept.
                    newRow.put("AlterCode", null)
                    newRow.put("AlternativeItemId", null)
                    if (newRow.get("AlterQty") == null) {
                        newRow.put("AlterQty", null)
                    }
                    if (newRow.get("AlterMeunID") == null) {
                        newRow.put("AlterMeunID", null)
                    }
                }

                // One subselect is added for each non-null id, joined by spaces, and listOfNotNull
                // binds the ids in the same order. For example, part1 A and part3 C with no part2
                // give two subselects bound to [A, C].
                if (part1 != null) {
                    val descrSql = StringBuilder("SELECT (SELECT Description FROM AttributeLookups WHERE AttributeLookupId = ?) ")
                    if (part2 != null) {
                        descrSql.append(" || ' ' || (SELECT Description FROM AttributeLookups WHERE AttributeLookupId = ?) ")
                    }
                    if (part3 != null) {
                        descrSql.append(" || ' ' || (SELECT Description FROM AttributeLookups WHERE AttributeLookupId = ?) ")
                    }

                    var description: String? = newRow.getString("Description")
                    db.rawQuery(descrSql.toString(), listOfNotNull(part1, part2, part3).toTypedArray()).use { cursor: Cursor ->
                        if (cursor.moveToFirst()) {
                            // The attribute text is appended straight onto the copied description.
                            description += cursor.getString(0)
                        }
                    }

                    newRow.put("attrlookupid1", part1)
                    newRow.put("attrlookupid2", part2)
                    newRow.put("attrlookupid3", part3)
                    newRow.put("Description", description)
                    // CDescription gets the same text so that the custom name matches the new
                    // description.
                    newRow.put("CDescription", description)
                    // The passed quantity is restored unless a barcode search also found a code;
                    // in that case qty1 from the alternative-code step stays.
                    if (searchCode == null || code == null) {
                        newRow.put("QuantityUnit1", qty)
                    }
                }
            }

        }
    }
}
