/*
 * Backs a dialog that splits one order row's quantity across combinations of up to three item
 * attributes. initialize and setupView load the column titles and the allowed attribute
 * combinations for the item's company from the local database. They then rebuild editable lines
 * from the row's AttributeQuantities text. The dialog reports clicks, searches, selections,
 * quantity edits and deletions back here, and the handlers update the shared lines list, usually
 * pushing the changed line back to the dialog. save validates every line, encodes the lines as
 * pipe-separated attribute ids followed by a quantity, and writes that text and the summed
 * quantity into the order store.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

import android.widget.Toast
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.toLower
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.use

class ItemAttributesPresenter(private val dialog: ItemAttributesDialog) {
    /**
     * store and data must be assigned before initialize runs, because item and decimals read them
     * lazily and item is fixed on its first access.
     */
    lateinit var store: OrderStore
    lateinit var data: CursorRow

    private lateinit var itemId: String
    private lateinit var companyId: String
    /**
     * Shared counter for both decoded lines and added rows, so every line gets a distinct id; ids
     * are not reused after a deletion.
     */
    private var lastId = AtomicInteger()
    /**
     * Edited lines in display order; every handler finds a line by its id, never by its position.
     */
    private val lines = mutableListOf<AttributeTableLine>()
    private val item: OrderStoreItem by lazy { store.getOrderItemFromData(data) }

    /**
     * Set by initialize only when both ids were read and no step threw; setupView closes the
     * dialog while it is still false.
     */
    private var loaded = false
    /**
     * Holds zero to three non-blank titles; its size is the number of attribute columns shown and
     * also limits which attributes save writes.
     */
    private var header = mutableListOf<String>()
    private val shownAttrs: Int get() = header.size
    private val context get() = dialog.requireContext()

    /**
     * For example, "2" gives 2, and a missing or non-numeric value gives 0.
     */
    val decimals: Int by lazy { data["muDecimals1"].toString().toIntOrNull() ?: 0 }

    /**
     * Every allowed (attr1, attr2, attr3) triple for the item, where attr2 and attr3 may be null;
     * it feeds the pickers, validation and decoding of stored text.
     */
    private val attrCombos = mutableListOf<AttributeCombinations>()


    /**
     * Each load runs only while its list is empty, so repeated calls neither reload nor duplicate
     * lines; a missing ItemId or CompanyId is reported and leaves loaded false.
     */
    fun initialize() {
        try {
            itemId = item.data["ItemId"]?.toString() ?: throw Throwable("Could not load itemId")
            companyId = item.data["CompanyId"]?.toString() ?: throw Throwable("Could not load companyId")
            if (header.isEmpty()) loadTitles()
            if (attrCombos.isEmpty()) loadAttributeLookup()
            val attributeQuantities = data.data["AttributeQuantities"]?.toString()
            // Must follow the combination load, since loadData keeps only entries that match
            // attrCombos; with no combinations every stored entry is dropped.
            if (lines.isEmpty()) lines.addAll(loadData(attributeQuantities ?: ""))
            loaded = true
        } catch (t: Throwable) {
            ErrorReporter.reportError(t)
        }
    }

    /**
     * Retries the combination load and line decoding if initialize left them empty, and starts one
     * blank row when nothing was stored; any failure is reported and closes the dialog.
     */
    fun setupView() {
        try {
            if (!loaded) {
                dialog.dismiss()
                return
            }
            if (header.isEmpty()) throw Throwable("Error while loading attribute titles")
            dialog.setHeader(header)

            if (attrCombos.isEmpty()) {
                loadAttributeLookup()
            }
            if (attrCombos.isEmpty()) throw Throwable("Unable to load item attributes")
            val attributeQuantities = data.data["AttributeQuantities"]?.toString()
            if (lines.isEmpty()) lines.addAll(loadData(attributeQuantities ?: ""))
            if (lines.isEmpty()) {
                addRow()
            } else {
                lines.forEach { dialog.addLine(it, shownAttrs) }
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(t)
            dialog.dismiss()
        } finally {
            // Runs even after a failure or an early dismissal.
            loaded = true
        }
    }

    /**
     * Nothing opens when the line is gone, an earlier column is still unselected, or there are no
     * options.
     */
    fun attributeClicked(which: Int, id: Int) {
        val attrs = getAttrsFor(which, id)
        ?: return
        dialog.selectAttributeFrom(which, id, attrs)
    }

    /**
     * which is the column, 1 to 3; the AttributeData is found by id among that column's values,
     * and unknown ids are ignored.
     */
    fun attributeSelected(id: Int, which: Int, attributeId: String) {
        val attrData = when (which) {
            1 -> attrCombos.firstOrNull { it.attr1.id == attributeId }?.attr1
            2 -> attrCombos.firstOrNull { it.attr2?.id == attributeId }?.attr2
            3 -> attrCombos.firstOrNull { it.attr3?.id == attributeId }?.attr3
            else -> null
        } ?: return

        val lineIndex = lines.indexOfFirst { it.id == id }
        if (lineIndex == -1) return

        val line = lines[lineIndex]
        val newLine = when (which) {
            1 -> {
                //Changing attr1 so check for valid combos with attr2 and attr3 (if any)
                if (validCombo(attrData, line.attr2, line.attr3)) {
                    line.copy(attr1 = attrData)
                } else {
                    // Example: with combinations (A,X) and (B,Y), a line at A,X switched to B
                    // fails validCombo(B,X,null), so attr2, attr3 and the quantity are cleared.
                    line.copy(attr1 = attrData, attr2 = null, attr3 = null, qty = "")
                }
            }
            2 -> {
                // First tries to keep attr3; failing that, keeps only attr1 and clears attr3 and
                // the quantity.
                if (validCombo(line.attr1, attrData, line.attr3)) {
                    line.copy(attr2 = attrData)
                } else {
                    if (validCombo(line.attr1, attrData, null)) {
                        //valid for combo with attr1 but not with attr3
                        line.copy(attr2 = attrData, attr3 = null, qty = "")
                    } else {
                        // Not a valid combination so ignore
                        return
                    }
                }
            }
            3 -> {
                if (validCombo(line.attr1, line.attr2, attrData)) {
                    line.copy(attr3 = attrData)
                } else {
                    // Not a valid combination so ignore
                    return
                }
            }
            else -> return
        }
        // The list is updated before the dialog so both show the same line.
        lines[lineIndex] = newLine
        dialog.updateLine(newLine, shownAttrs)
    }

    /**
     * Case-insensitive substring match on the description, so "re" keeps both "Red" and "Green",
     * and empty text keeps all options.
     */
    fun searchChanged(id: Int, which: Int, text: String) {
        val attrs = getAttrsFor(which, id) ?: return
        val showItems = attrs.filter { it.description.toLower().contains(text.toLower()) }
        dialog.updateAttributeSelections(showItems)
    }

    /**
     * Only the stored line changes; the dialog is not called.
     */
    fun qtyChanged(id: Int, value: String) {
        LogCat.log(ItemAttributesPresenterQtyChangedClosure(value))
        val lineIndex = lines.indexOfFirst { it.id == id }
        if (lineIndex == -1) return
        val line = lines[lineIndex]
        // Compared as numbers, so "5" to "5.0" counts as no change, and two non-numeric values
        // both parse to null and are skipped too.
        if (line.qty.toFloatOrNull() == value.toFloatOrNull()) return
        val qtyLine = line.copy(qty = value)
        lines.removeAt(lineIndex)
        lines.add(lineIndex, qtyLine)
    }

    /**
     * Unknown ids do nothing; otherwise the line leaves the list and the dialog.
     */
    fun deleteLine(id: Int) {
        val lineIndex = lines.indexOfFirst { it.id == id }
        if (lineIndex == -1) return
        val line = lines[lineIndex]
        lines.removeAt(lineIndex)
        dialog.removeLine(line.id)
    }

    fun addRow() {
        // getAndAdd returns the old value, so the first row gets id 0 when nothing was loaded.
        val line = AttributeTableLine(lastId.getAndAdd(1), null, null, null, "")
        lines.add(line)
        dialog.addLine(line, shownAttrs)
    }

    /**
     * Returns null when validation fails and a message was shown, false when the total exceeds the
     * balance, and true once the store was updated.
     */
    fun save(): Boolean? {
        val newLines = mutableMapOf<Int, String>()
        for (line in lines) {
            val lineText = StringBuilder()
            // Attributes are written only for shown columns; with two titles and attributes A and
            // B the text becomes "A|B|", and a quantity of "3" then gives "A|B|3".
            if (header.isNotEmpty()) line.attr1?.let { lineText.append(it.id).append("|") }
            if (header.size > 1) line.attr2?.let { lineText.append(it.id).append("|") }
            if (header.size > 2) line.attr3?.let { lineText.append(it.id).append("|") }
            // The first line with a quantity that does not parse as a number, or whose attributes
            // do not form a complete combination, stops the whole save before any store change.
            if (line.qty.toFloatOrNull() == null || attrCombos.none {
                        it.attr1.id == line.attr1?.id && it.attr2?.id == line.attr2?.id && it.attr3?.id == line.attr3?.id
                    }) {
                Toast.makeText(context,
                        context.getString(R.string.attributes_lines_fields_missing),
                        Toast.LENGTH_LONG).show()
                return null
            }
            lineText.append(line.qty)
            newLines[line.id] = lineText.toString()
        }
        // Reached only when lines is empty, since every other path either fills the map or
        // returns.
        if (newLines.isEmpty()) {
            Toast.makeText(context,
                    context.getString(R.string.attribute_lines_empty),
                    Toast.LENGTH_LONG).show()
            return null
        }

        //Check duplicates
        val duplicates = newLines.entries
            .filter { entry -> newLines.entries.count { prefixOf(it.value) == prefixOf(entry.value) } > 1 }
            .map { it.key }

        // Every entry whose attribute prefix occurs more than once is flagged, so both "A|B|2" and
        // "A|B|3" get marked.
        if (duplicates.isNotEmpty()) {
            Toast.makeText(context,
                    context.getString(R.string.attribute_duplicate_combination),
                    Toast.LENGTH_LONG).show()
            duplicates.forEach { dialog.setLineError(it, true) }
            return null
        }

        // Entries are joined in map insertion order, which follows the order of lines.
        val result = newLines.values.joinToString("\n")
        // A missing or non-numeric balance becomes -1, which skips the balance check below.
        val balance = data["checkedBalance"]?.toString()?.toFloatOrNull() ?: -1F
        // Sums the text after the last "|" of each entry; "A|2" and "B|3.5" give 5.5.
        val qtyTotal = newLines.entries.fold(0.0) { acc, entry -> acc + (entry.value.split("|").last().toDoubleOrNull()
                ?: 0.0) }

        // Example: a balance of 5 against a total of 5.5 returns false and nothing is written.
        if (balance >= 0 && balance < qtyTotal) {
            ErrorReporter.reportError(context.getString(R.string.no_balance_message))
            return false
        }

        // The row's own data is updated first, then the store receives the text, the total and the
        // quantity, all from the same total.
        data.put("AttributeQuantities", result)
        store.change(data, "AttributeQuantities", result)
        store.change(data, "QuantityUnit1", qtyTotal)
        store.setQuantity(data, qtyTotal.toFloat())
        return true
    }

    /**
     * Drops the trailing quantity, so "A|B|3" becomes "A|B".
     */
    private fun prefixOf(value: String) = value.substring(0, value.lastIndexOf('|'))

    /**
     * Picks one alter-code row for the item with a first lookup, from its company or a system
     * company; ordering on IS NULL puts rows with second and third lookups first, so the row with
     * the most levels wins. Titles are added until the first blank one, so a blank second title
     * hides the third as well. No row throws, which is reported and leaves header empty.
     */
    private fun loadTitles() {
        val query =
                "SELECT a1.Description, " +
                "      a2.Description, " +
                "      a3.Description " +
                " FROM ItemAlterCodes iac " +
                "      INNER JOIN companies c ON c.companyId = iac.companyId " +
                "      LEFT JOIN AttributeLookups al1 ON iac.AttrLookupId1 = al1.AttributeLookupId " +
                "      LEFT JOIN Attributes a1 ON a1.AttributeId = al1.AttributeId " +
                "      LEFT JOIN AttributeLookups al2 ON iac.AttrLookupId2 = al2.AttributeLookupId " +
                "      LEFT JOIN Attributes a2 ON a2.AttributeId = al2.AttributeId " +
                "      LEFT JOIN AttributeLookups al3 ON iac.AttrLookupId3 = al3.AttributeLookupId " +
                "      LEFT JOIN Attributes a3 ON a3.AttributeId = al3.AttributeId" +
                " WHERE iac.itemId = ? AND " +
                " iac.AttrLookupId1 IS NOT NULL" +
                "       AND (c.CompanyId = ? OR c.IsSystem = 1) " +
                " ORDER BY iac.AttrLookupId2 IS NULL," +
                "          iac.AttrLookupId3 IS NULL" +
                " LIMIT 1"
        val args = arrayOf(itemId, companyId)
        try {
            MainDBHelper(context).use { helper ->
                helper.readableDatabase.use { database ->
                    database.rawQuery(query, args).use {
                        if (it.moveToFirst()) {
                            val title1: String? = if (it.isNull(0)) null else it.getString(0)
                            val title2: String? = if (it.isNull(1)) null else it.getString(1)
                            val title3: String? = if (it.isNull(2)) null else it.getString(2)
                            header.clear()
                            // This return leaves loadTitles itself, because use is inline; the
                            // cursor and database are still closed.
                            if (title1.isNullOrBlank()) return
                            header.add(title1)
                            if (title2.isNullOrBlank()) return
                            header.add(title2)
                            if (title3.isNullOrBlank()) return
                            header.add(title3)
                        } else {
                            throw Throwable(context.getString(R.string.attribute_no_titles))
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(t)
        }
    }

    /**
     * A distinct row becomes a combination only if attr1's id, description and display order are
     * all present; attr2 and attr3 are null unless all three of their values are present.
     */
    private fun loadAttributeLookup() {
        try {
            MainDBHelper(context).use { helper ->
                helper.readableDatabase.use { database ->
                    val query =
                            "SELECT DISTINCT" +
                            "        iac.AttrLookupId1," +
                            "a1.Description," +
                            "a1.DisplayOrder," +
                            "       iac.AttrLookupId2," +
                            "a2.Description," +
                            "a2.DisplayOrder," +
                            "       iac.AttrLookupId3," +
                            "a3.Description," +
                            "a3.DisplayOrder" +
                            "   FROM ItemAlterCodes iac" +
                            "       INNER JOIN companies c ON c.companyId = iac.companyId" +
                            "       LEFT JOIN AttributeLookups a1 ON iac.AttrLookupId1 = a1.AttributeLookupId" +
                            "       LEFT JOIN AttributeLookups a2 ON iac.AttrLookupId2 = a2.AttributeLookupId" +
                            "       LEFT JOIN AttributeLookups a3 ON iac.AttrLookupId3 = a3.AttributeLookupId" +
                            " WHERE itemId = ?" +
                            " AND (c.companyId = ? OR c.isSystem = 1)"
                    val args = arrayOf(itemId, companyId)

                    val combos = mutableListOf<AttributeCombinations>()
                    // Rows that throw while being read are skipped, and the rest still load.
                    database.rawQuery(query, args).use {
                        if (it.moveToFirst()) {
                            do {
                                try {
                                    val attr1Id: String? = if (it.isNull(0)) null else it.getString(0)
                                    val attr1Descr: String? = if (it.isNull(1)) null else it.getString(1)
                                    val attr1DisplayOrder: Int? = if (it.isNull(2)) null else it.getInt(2)
                                    val attr2Id: String? = if (it.isNull(3)) null else it.getString(3)
                                    val attr2Descr: String? = if (it.isNull(4)) null else it.getString(4)
                                    val attr2DisplayOrder: Int? = if (it.isNull(5)) null else it.getInt(5)
                                    val attr3Id: String? = if (it.isNull(6)) null else it.getString(6)
                                    val attr3Descr: String? = if (it.isNull(7)) null else it.getString(7)
                                    val attr3DisplayOrder: Int? = if (it.isNull(8)) null else it.getInt(8)

                                    if (attr1Id != null && attr1Descr != null && attr1DisplayOrder != null) {
                                        val attr1 = AttributeData(attr1Id, attr1Descr, attr1DisplayOrder)
                                        val attr2 = if (attr2Id != null && attr2Descr != null && attr2DisplayOrder != null)
                                            AttributeData(attr2Id, attr2Descr, attr2DisplayOrder)
                                        else null
                                        val attr3 = if (attr3Id != null && attr3Descr != null && attr3DisplayOrder != null)
                                            AttributeData(attr3Id, attr3Descr, attr3DisplayOrder)
                                        else null

                                        combos += AttributeCombinations(attr1, attr2, attr3)
                                    }
                                } catch (e: Exception) {
                                    // rows that can't be read are skipped
                                }
                            } while (it.moveToNext())
                        }
                    }
                    // attrCombos is replaced only after the whole cursor is read, so a failure
                    // earlier leaves the previous list in place.
                    attrCombos.clear()
                    attrCombos.addAll(combos)
                }
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(t)
        }
    }

    /**
     * Each text line is attribute ids then a quantity, all separated by "|"; a line with fewer
     * than two parts is skipped, which covers empty text.
     */
    private fun loadData(text: String): List<AttributeTableLine> {
        val fromData = text.split("\n")
        val defaultLine = AttributeTableLine(-1, null, null, null, "")
        val loadedLines = mutableListOf<AttributeTableLine>()
        for (line in fromData) {
            val attributes = line.split("|")
            if (attributes.size < 2) continue

            // An id is consumed even when the entry then fails to match and is dropped.
            val nextId = lastId.getAndAdd(1)

            val ids = attributes.take(attributes.size - 1)
            // Ids match case-insensitively and missing positions compare as null, so "a|b|3"
            // matches the combination (A,B,null).
            val combination = attrCombos.firstOrNull { combination ->
                combination.attr1.id.toLower() == ids.getOrNull(0)
                        ?.toLower() &&
                combination.attr2?.id?.toLower() == ids.getOrNull(1)
                        ?.toLower() &&
                combination.attr3?.id?.toLower() == ids.getOrNull(2)
                        ?.toLower()
            }
            if (combination != null) {
                // A numeric quantity is reformatted through Float, so "3" is shown as "3.0"; a
                // non-numeric one becomes empty.
                val qty = attributes.last().toFloatOrNull()
                loadedLines += defaultLine.copy(
                        id = nextId,
                        attr1 = combination.attr1,
                        attr2 = combination.attr2,
                        attr3 = combination.attr3,
                        qty = qty?.toString() ?: "")
            }
        }
        return loadedLines
    }

    /**
     * Options for one column of one line, distinct by id and sorted. Column 2 lists only
     * combinations with the line's attr1, and column 3 those with both of its first two
     * attributes. Returns null when the line is missing, an earlier column is unselected, the
     * column is out of range, or the list is empty.
     */
    private fun getAttrsFor(attrNum: Int, id: Int): List<AttributeData>? {
        val lineIndex = lines.indexOfFirst { it.id == id }
        if (lineIndex == -1) return null
        val line = lines[lineIndex]
        val attrValues = when (attrNum) {
            1 -> attrCombos.map { it.attr1 }.distinctBy { it.id }
                    .sortedWith(ItemAttributesPresenterGetAttrsForInlinedSortedByClosure<AttributeData>())
            2 -> {
                //Attr1 needs to have something selected for this
                val attr1 = line.attr1 ?: return null
                attrCombos.filter { it.attr1.id == attr1.id }
                        .mapNotNull { it.attr2 }
                        .distinctBy { it.id }
                        .sortedWith(ItemAttributesPresenterGetAttrsForInlinedSortedByClosure2<AttributeData>())
            }
            3 -> {
                //Both attr1 and attr2 need to have something selected for this
                val attr1 = line.attr1 ?: return null
                val attr2 = line.attr2 ?: return null
                attrCombos.filter { it.attr1.id == attr1.id && it.attr2?.id == attr2.id }
                        .mapNotNull { it.attr3 }
                        .distinctBy { it.id }
                        .sortedWith(ItemAttributesPresenterGetAttrsForInlinedSortedByClosure3<AttributeData>())
            }
            else -> null
        }
        if (attrValues.isNullOrEmpty()) return null
        return attrValues
    }

    /**
     * True when at least one combination agrees with every non-null argument, so null arguments
     * act as wildcards; a null attr1 makes any combination count, giving true whenever attrCombos
     * is non-empty. Attributes are compared with equals, not by id alone.
     */
    private fun validCombo(attr1: AttributeData?, attr2: AttributeData?, attr3: AttributeData?): Boolean {
        return attrCombos.count {
            if (attr1 == null) return@count true
            if (attr1 != null && it.attr1 != attr1) return@count false
            if (attr2 != null && it.attr2 != attr2) return@count false
            if (attr3 != null && it.attr3 != attr3) return@count false
            true
        } > 0
    }
}
