/*
 * Lets a user split one order row's quantity across combinations of up to three item attributes,
 * acting as the presenter behind ItemAlterCodeAttrsDialog. The caller sets store and data, then
 * calls initialize. initialize reads the attribute column titles and each combination found for
 * the item and company from the database, then parses the row's stored AttributeQuantities text
 * into table lines. setupView pushes titles and lines to the dialog, and later dialog events edit
 * the shared lines list, checking each choice against the loaded combinations. save turns the
 * lines back into text, validates them and writes the text and total quantity to the store.
 */
package gr.dorbeno.sfa.documents.order.listcommands.attributes

import android.content.Context
import android.widget.Toast
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.storeutils.StoreData
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.documents.order.store.OrderStoreItem
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.log.LogCat
import java.util.concurrent.atomic.AtomicInteger

/**
 * lines, header and attrCombos are filled once and kept across calls, so later initialize or
 * setupView calls reload only what is still empty.
 */
class ItemAlterCodeAttrsPresenter(private val dialog: ItemAlterCodeAttrsDialog) {

    /**
     * Source of line ids. Both addRow and loadData take the next value, and loadData takes one
     * even for a stored line it then drops, so ids may skip numbers but do not repeat within one
     * presenter.
     */
    private var lastId = AtomicInteger()

    /**
     * Table rows in display order; dialog callbacks find a row by its id, not by its index.
     */
    private val lines = mutableListOf<AttributeTableLine>()
    /**
     * Attribute column titles, zero to three. Its size decides how many attribute columns the
     * dialog shows and how many ids save writes per line.
     */
    private var header = mutableListOf<String>()
    /**
     * Combinations loaded for the item; attr1 is always set, while attr2 and attr3 may be null.
     */
    private val attrCombos = mutableListOf<AttributeCombinations>()

    /**
     * store and data must be set before initialize, because the lazy item reads them on first use;
     * save also casts data to StoreData.
     */
    lateinit var store: OrderStore
    lateinit var data: CursorRow
    /**
     * Set by initialize only once both ids are read; setupView dismisses the dialog while it is
     * false.
     */
    private var loaded = false
    private lateinit var itemId: String
    private lateinit var companyId: String

    private val translator: Translator by lazy(ItemAlterCodeAttrsPresenterTranslatorClosure2)

    private val context: Context get() = dialog.requireContext()

    private val item: OrderStoreItem by lazy {
        store.getOrderItemFromData(data)
    }

    /**
     * Decimal places from muDecimals1; a value that does not parse as an integer yields 0.
     */
    val decimals: Int by lazy {
        data["muDecimals1"].toString().toIntOrNull() ?: 0
    }

    private val shownAttrs: Int get() = header.size

    /**
     * Reads the item and company ids, which every query binds, then loads titles, combinations and
     * stored lines, each only when still empty. A missing id is reported and leaves loaded false.
     * The loaders report their own errors, so an empty header or combination list still ends with
     * loaded true and is caught later by setupView.
     */
    fun initialize() {
        try {
            itemId = item.data["ItemId"]?.toString() ?: throw Throwable(translator.translate("Δεν ήταν δυνατή η φόρτωση του id είδους"))
            companyId = item.data["CompanyId"]?.toString() ?: throw Throwable(translator.translate("Δεν ήταν δυνατή η φόρτωση του id εταιρείας"))
            if (header.isEmpty()) {
                loadTitles()
            }
            if (attrCombos.isEmpty()) {
                loadAttributeLookup()
            }
            // Combinations must be loaded first, because loadData keeps only stored lines that
            // match one of them.
            val attributeQuantities = data.data["AttributeQuantities"]?.toString()
            if (lines.isEmpty()) {
                lines.addAll(loadData(attributeQuantities ?: ""))
            }
            loaded = true
        } catch (t: Throwable) {
            ErrorReporter.reportError(t)
        }
    }

    /**
     * Must run after initialize. Retries the combination and line loads that initialize may have
     * left empty. If titles or combinations are still missing, it reports an error and dismisses
     * the dialog. With no stored lines it starts the table with one empty row.
     */
    fun setupView() {
        try {
            if (!loaded) {
                dialog.dismiss()
                return
            }
            if (header.isEmpty()) {
                throw Throwable(translator.translate("Σφάλμα κατά τη φόρτωση τίτλων χαρακτηριστικών"))
            }
            dialog.setHeader(header)
            if (attrCombos.isEmpty()) {
                loadAttributeLookup()
            }
            if (attrCombos.isEmpty()) {
                throw Throwable(translator.translate("Δεν ήταν δυνατή η φόρτωση των χαρακτηριστικών στοιχείου"))
            }

            val attributeQuantities = data.data["AttributeQuantities"]?.toString()
            if (lines.isEmpty()) {
                lines.addAll(loadData(attributeQuantities ?: ""))
            }
            if (lines.isEmpty()) {
                addRow()
            } else {
                lines.forEach {
                    dialog.addLine(it, shownAttrs)
                }
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(t)
            dialog.dismiss()
        } finally {
            loaded = true
        }

    }

    /**
     * Asks the dialog to show the choices for column which on row id. Nothing happens when
     * getAttrsFor has none, for example when an earlier column of that row is still empty.
     */
    fun attributeClicked(which: Int, id: Int) {
        val show = getAttrsFor(which, id)
        if (show != null) {
            dialog.selectAttributeFrom(which, id, show)
        }
    }

    /**
     * Applies the attribute a user picked in column which of row id. The picked id becomes the
     * AttributeData held by the first combination carrying it; an unknown id, row or column leaves
     * everything unchanged.
     */
    fun attributeSelected(id: Int, which: Int, attributeId: String) {
        val attr = when (which) {
            1 -> {
                val combo = attrCombos.firstOrNull { it.attr1.id == attributeId } ?: return
                combo.attr1
            }
            2 -> {
                val combo = attrCombos.firstOrNull { it.attr2?.id == attributeId }
                        ?: return
                combo.attr2
            }
            3 -> {
                val combo = attrCombos.firstOrNull { it.attr3?.id == attributeId }
                        ?: return
                combo.attr3
            }
            else -> return
        } ?: return

        val i = lines.indexOfFirst { it.id == id }
        if (i == -1) return
        val line = lines[i]

        // Later choices are kept only while validCombo still accepts them. Example with
        // combinations (A,X,1) and (A,Y,2): on a row holding A,X,1, picking Y in column 2 fails
        // validCombo(A,Y,1) but passes validCombo(A,Y,null), so column 3 and the quantity are
        // cleared. A pick in column 3 that fits no combination is ignored.
        lines[i] = when (which) {
            1 -> {
                if (validCombo(attr, line.attr2, line.attr3)) {
                    line.copy(attr1 = attr)
                } else {
                    line.copy(attr1 = attr, attr2 = null, attr3 = null, qty = "")
                }
            }
            2 -> {
                when {
                    validCombo(line.attr1, attr, line.attr3) ->
                        line.copy(attr2 = attr)
                    validCombo(line.attr1, attr, null) ->
                        line.copy(attr2 = attr, attr3 = null, qty = "")
                    else -> return
                }
            }
            3 -> {
                if (validCombo(line.attr1, line.attr2, attr)) {
                    line.copy(attr3 = attr)
                } else return
            }
            else -> return
        }
        // The dialog is updated only when the row changed; every early return above skips this
        // call.
        dialog.updateLine(lines[i], shownAttrs)
    }

    /**
     * Refilters the open choice list for column which of row id by text, comparing both sides
     * after toLower.
     */
    fun searchChanged(id: Int, which: Int, text: String) {
        val show = getAttrsFor(which, id)
        if (show != null) {
            dialog.updateAttributeSelections(
                    show.filter {
                        it.description.toLower().contains(text.toLower())
                    }
            )
        }
    }

    /**
     * Stores a typed quantity without redrawing the row. Equality is judged on parsed values, so
     * going from 1 to 1.0 keeps the old text. A change between two texts that both fail to parse,
     * such as "" to "abc", is dropped as well.
     */
    fun qtyChanged(id: Int, value: String) {
        LogCat.log(
                ItemAlterCodeAttrsPresenterQtyChangedClosure(value)
        )
        val i = lines.indexOfFirst { it.id == id }
        if (i == -1) return
        val line = lines[i]
        if (line.qty.toFloatOrNull() == value.toFloatOrNull()) return

        val qtyLine = line.copy(qty = value)
        // Replacing at the same index keeps row order.
        lines.removeAt(i)
        lines.add(i, qtyLine)
    }

    /**
     * Removes row id from both the list and the dialog; an unknown id does nothing.
     */
    fun deleteLine(id: Int) {
        val i = lines.indexOfFirst { it.id == id }
        if (i == -1) return
        val line = lines[i]
        lines.removeAt(i)
        dialog.removeLine(line.id)
    }

    /**
     * Appends an empty row with a new id, giving it to both the list and the dialog so they stay
     * in step.
     */
    fun addRow() {
        val line = AttributeTableLine(lastId.getAndAdd(1), null, null, null, "")
        lines.add(line)
        dialog.addLine(line, shownAttrs)
    }

    /**
     * Returns null when a row is incomplete, there are no rows or two rows share a combination;
     * false when the total exceeds a known balance; and true once the store is updated. Each row
     * becomes its chosen attribute ids, limited to the shown columns, then the quantity, all
     * joined by |, for example A|X|2.5.
     */
    fun save(): Boolean? {
        val lineStrings = mutableMapOf<Int, String>()
        lines.forEach { line ->
            val lineText = StringBuilder()
            if (header.isNotEmpty()) {
                line.attr1?.let {
                    lineText.append(it.id).append("|")
                }
            }
            if (header.size > 1) {
                line.attr2?.let {
                    lineText.append(it.id).append("|")
                }
            }
            if (header.size > 2) {
                line.attr3?.let {
                    lineText.append(it.id).append("|")
                }
            }
            // A line whose quantity does not parse as a number, or whose chosen attributes are not
            // exactly one loaded combination, stops the whole save.
            if (line.qty.toFloatOrNull() == null || attrCombos.none {
                        it.attr1.id == line.attr1?.id && it.attr2?.id == line.attr2?.id && it.attr3?.id == line.attr3?.id
                    }) {
                Toast.makeText(context, translator.translate("Παρακαλώ συμπληρώστε όλα τα απαραίτητα πεδία των γραμμών"), Toast.LENGTH_LONG).show()

                return null
            }
            lineText.append(line.qty)
            lineStrings[line.id] = lineText.toString()
        }
        if (lineStrings.isEmpty()) {
            Toast.makeText(context, translator.translate("Παρακαλώ συμπληρώστε τουλάχιστον μια γραμμή"), Toast.LENGTH_LONG).show()
            return null
        }
        // Rows are compared on the text before the last |, which is the attribute part. A|X|2 and
        // A|X|5 both reduce to A|X, so both rows are marked in error.
        val duplicates = lineStrings.entries.filter { (_, value) ->
            lineStrings.entries.count {
                it.value.substring(0, it.value.lastIndexOf('|')) == value.substring(0, value.lastIndexOf('|'))
            } > 1
        }.map { it.key }
        if (duplicates.isNotEmpty()) {
            Toast.makeText(context, translator.translate("Υπάρχουν διπλότυποι συνδυασμοί χαρακτηριστικών"), Toast.LENGTH_LONG).show()
            duplicates.forEach {
                dialog.setLineError(it, true)
            }
            return null
        }
        val linesString = lineStrings.values.joinToString("\n")
        // A missing or unparsable balance becomes -1, which turns the balance check off. With a
        // balance of 10, rows of 4 and 8 total 12 and fail.
        val currentBalance = data.get("checkedBalance")?.toString()?.toFloatOrNull() ?: -1f
        var totalQty = 0.0
        lineStrings.forEach {
            // The quantity is the part after the last |, already checked to parse above.
            val q = it.value.split("|").last()
            totalQty += q.toDoubleOrNull() ?: 0.0
        }
        if (currentBalance >= 0 && currentBalance < totalQty) {
            ErrorReporter.reportError(translator.translate("Δε βρέθηκε υπόλοιπο"))
            return false
        }

        // The text is written to the row itself and through the store, followed by the total as
        // QuantityUnit1 and as the row quantity. data must be a StoreData, or these casts throw.
        data.put("AttributeQuantities", linesString)
        store.change(data as StoreData, "AttributeQuantities", linesString)
        store.change(data as StoreData, "QuantityUnit1", totalQty)
        store.setQuantity(data as StoreData, totalQty.toFloat())

        return true
    }

    /**
     * Fills header from one ItemAlterCodes row of the item, for the given company or a system
     * company.
     */
    private fun loadTitles() {
        val sql = "SELECT a1.Description," +
                "       a2.Description," +
                "       a3.Description " +
                " FROM ItemAlterCodes iac" +
                "       INNER JOIN companies c ON c.companyId = iac.companyId" +
                "       LEFT JOIN AttributeLookups al1 ON iac.AttrLookupId1 = al1.AttributeLookupId" +
                "       LEFT JOIN Attributes a1 ON a1.AttributeId = al1.AttributeId" +
                "       LEFT JOIN AttributeLookups al2 ON iac.AttrLookupId2 = al2.AttributeLookupId" +
                "       LEFT JOIN Attributes a2 ON a2.AttributeId = al2.AttributeId" +
                "       LEFT JOIN AttributeLookups al3 ON iac.AttrLookupId3 = al3.AttributeLookupId" +
                "       LEFT JOIN Attributes a3 ON a3.AttributeId = al3.AttributeId" +
                " WHERE iac.itemId = ? AND  iac.AttrLookupId1 IS NOT NULL" +
                "       AND (c.CompanyId = ? OR c.IsSystem = 1) " +
                " ORDER BY iac.AttrLookupId2 IS NULL," +
                "          iac.AttrLookupId3 IS NULL" +
                " LIMIT 1"

        // IS NULL yields 0 for set values, so the ascending ORDER BY puts rows with a second and
        // then a third lookup first. The single row kept by LIMIT 1 therefore carries the most
        // titles.
        try {
            MainDBHelper(context).use { dbh ->
                dbh.readableDatabase.use { db ->
                    db.rawQuery(sql, arrayOf(itemId, companyId)).use { cursor ->

                        if (!cursor.moveToFirst()) {
                            throw MessageThrowable("Δεν μπόρεσαν να φορτωθούν οι τίτλοι των χαρακτηριστικών")
                        }
                        val attr1 = if (cursor.isNull(0)) null else cursor.getString(0)
                        val attr2 = if (cursor.isNull(1)) null else cursor.getString(1)
                        val attr3 = if (cursor.isNull(2)) null else cursor.getString(2)

                        // Titles stop at the first blank one, so a blank second title hides a
                        // third. A missing row throws before this clear and is reported below,
                        // leaving header as it was.
                        header.clear()
                        if (attr1.isNullOrBlank()) return
                        header.add(attr1)
                        if (attr2.isNullOrBlank()) return
                        header.add(attr2)
                        if (!attr3.isNullOrBlank()) {
                            header.add(attr3)
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(t)
        }
    }

    /**
     * Replaces attrCombos with each distinct lookup combination of the item. The list is swapped
     * only after the whole cursor is read, so a failure before that keeps the old list.
     */
    private fun loadAttributeLookup() {
        try {
            MainDBHelper(context).use { dbh ->
                dbh.readableDatabase.use { db ->
                    val sql = "SELECT DISTINCT " +
                            "       iac.AttrLookupId1,a1.Description,a1.DisplayOrder," +
                            "       iac.AttrLookupId2,a2.Description,a2.DisplayOrder," +
                            "       iac.AttrLookupId3,a3.Description,a3.DisplayOrder " +
                            "  FROM ItemAlterCodes iac" +
                            "       INNER JOIN companies c ON c.companyId = iac.companyId" +
                            "       LEFT JOIN AttributeLookups a1 ON iac.AttrLookupId1 = a1.AttributeLookupId" +
                            "       LEFT JOIN AttributeLookups a2 ON iac.AttrLookupId2 = a2.AttributeLookupId" +
                            "       LEFT JOIN AttributeLookups a3 ON iac.AttrLookupId3 = a3.AttributeLookupId" +
                            " WHERE itemId = ? AND (c.companyId = ? OR c.isSystem = 1)"
                    val lots: MutableList<AttributeCombinations> = mutableListOf()
                    db.rawQuery(sql, arrayOf(itemId, companyId)).use { cursor ->
                        if (cursor.moveToFirst()) {
                            do {
                                try {
                                    // A row without a full first attribute (id, description and
                                    // display order) is skipped; continue here moves on to the
                                    // next cursor row.
                                    val a1id = (if (cursor.isNull(0)) null else cursor.getString(0))
                                            ?: continue
                                    val a1description = (if (cursor.isNull(1)) null else cursor.getString(1))
                                            ?: continue
                                    val a1displayOrder = (if (cursor.isNull(2)) null else cursor.getInt(2))
                                            ?: continue
                                    val attr1 = AttributeData(a1id, a1description, a1displayOrder)

                                    val a2id = if (cursor.isNull(3)) null else cursor.getString(3)
                                    val a2description = if (cursor.isNull(4)) null else cursor.getString(4)
                                    val a2displayOrder = if (cursor.isNull(5)) null else cursor.getInt(5)
                                    val a3id = if (cursor.isNull(6)) null else cursor.getString(6)
                                    val a3description = if (cursor.isNull(7)) null else cursor.getString(7)
                                    val a3displayOrder = if (cursor.isNull(8)) null else cursor.getInt(8)
                                    // The second and third attributes count only when all three of
                                    // their fields are present; otherwise that column stays null
                                    // for the combination.
                                    val attr2 = if (a2id == null || a2description == null || a2displayOrder == null)
                                        null
                                    else AttributeData(a2id, a2description, a2displayOrder)
                                    val attr3 = if (a3id == null || a3description == null || a3displayOrder == null)
                                        null
                                    else AttributeData(a3id, a3description, a3displayOrder)

                                    lots.add(AttributeCombinations(attr1, attr2, attr3))
                                } catch (e: Exception) {
                                    // rows that cannot be read are skipped
                                }
                            } while (cursor.moveToNext())
                        }
                    }
                    attrCombos.clear()
                    attrCombos.addAll(lots)
                }
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(t)
        }
    }

    /**
     * Parses stored text with one row per line, ids joined by | and the quantity last; for example
     * a|x|3 gives ids a and x and quantity 3.0. Lines with fewer than two parts, such as an empty
     * line, are skipped. So are lines whose ids, compared after toLower, match no combination;
     * missing trailing ids match only a null attribute.
     */
    private fun loadData(text: String): List<AttributeTableLine> {
        val lns = text.split("\n")
        val defaultLine = AttributeTableLine(-1, null, null, null, "")
        val loadedLines = mutableListOf<AttributeTableLine>()
        for (ln in lns) {
            val parts = ln.split("|")

            if (parts.size < 2) continue
            val id = lastId.getAndAdd(1)
            val ids = parts.take(parts.size - 1)
            val combination = attrCombos.firstOrNull {
                it.attr1.id.toLower() == ids.getOrNull(0)?.toLower() &&
                        it.attr2?.id?.toLower() == ids.getOrNull(1)?.toLower() &&
                        it.attr3?.id?.toLower() == ids.getOrNull(2)?.toLower()
            } ?: continue
            // The quantity is normalised through Float, so 3 becomes 3.0, and text that does not
            // parse becomes empty.
            val q = parts.last().toFloatOrNull()?.toString() ?: ""
            val line = defaultLine.copy(
                    id = id,
                    attr1 = combination.attr1,
                    attr2 = combination.attr2,
                    attr3 = combination.attr3,
                    qty = q
            )

            loadedLines.add(line)
        }
        return loadedLines
    }

    /**
     * Lists the choices for column which of row id: all first attributes, or the attributes that
     * follow the row's earlier choices in some combination, each id once. Returns null for an
     * unknown row or column, an earlier column left empty, or no choices.
     */
    private fun getAttrsFor(which: Int, id: Int): List<AttributeData>? {
        val i = lines.indexOfFirst { it.id == id }
        if (i == -1) return null
        val line = lines[i]
        val show = when (which) {
            1 -> {
                attrCombos
                        .map { it.attr1 }
                        .distinctBy { it.id }
                        .sortedWith(ItemAlterCodeAttrsPresenterGetAttrsForInlinedSortedByClosure())
            }
            2 -> {
                val attr1 = line.attr1 ?: return null
                attrCombos
                        .filter { it.attr1.id == attr1.id }
                        .mapNotNull { it.attr2 }
                        .distinctBy { it.id }
                        .sortedWith(ItemAlterCodeAttrsPresenterGetAttrsForInlinedSortedByClosure2())
            }
            3 -> {
                val attr1 = line.attr1 ?: return null
                val attr2 = line.attr2 ?: return null
                attrCombos
                        .filter { it.attr1.id == attr1.id && it.attr2?.id == attr2.id }
                        .mapNotNull { it.attr3 }
                        .distinctBy { it.id }
                        .sortedWith(ItemAlterCodeAttrsPresenterGetAttrsForInlinedSortedByClosure3())
            }
            else -> return null
        }
        if (show.isEmpty()) return null
        return show
    }

    /**
     * True when at least one combination agrees with every given attribute, compared with ==. A
     * null second or third argument matches anything in that column.
     */
    private fun validCombo(attr1: AttributeData?, attr2: AttributeData?, attr3: AttributeData?) = attrCombos
            .count {
                // without a first attribute every combination counts
                val attr1Matches = if (attr1 == null) return@count true else (it.attr1 == attr1)
                if (!attr1Matches) return@count false
                val attr2Matches = if (attr2 == null) null else (it.attr2 == attr2)
                if (attr2Matches == false) return@count false
                val attr3Matches = if (attr3 == null) null else (it.attr3 == attr3)
                if (attr3Matches == false) return@count false
                true
            } > 0
}
