/*
 * Holds one order document as a header row plus lists of line, discount and tax rows, and moves it
 * between an in-memory OrderStore, JSON and SQLite tables. fromOrder feeds the store's items
 * through the builder, which records each row with its ColumnInstructions and applies them only in
 * create(). fromJSON reads an array whose first element has the shape toJson writes, with child
 * rows under DocumentLines, DocumentDiscounts and DocumentTaxes. saveToDB writes the header to
 * Documents and each child row to the table with its list's name.
 */
package gr.dorbeno.sfa.documents.utils

import android.database.sqlite.SQLiteDatabase

import gr.dorbeno.sfa.db.cursor.ColumnInstructions
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.CursorUtils
import gr.dorbeno.sfa.db.cursor.storeutils.StoreItemData
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.store.StoreItem
import gr.dorbeno.sfa.utils.store.iteminfo.LineDiscountData

import java.math.BigDecimal
import java.util.Calendar
import java.util.UUID

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OrderDataSet
{
	// Must be set before copy, toJson or saveToDB, or Kotlin throws
	// UninitializedPropertyAccessException; fromJSON and the builder's create both set it.
	lateinit var header: CursorRow
	// Stays null unless the builder was given an id or the parsed header has a DocumentId key.
	var documentId: String? = null
	val lines: MutableList<CursorRow> = mutableListOf()
	val discounts: MutableList<CursorRow> = mutableListOf()
	val taxes: MutableList<CursorRow> = mutableListOf()

	interface IOrderDataSetBuilder
	{
		fun create(): OrderDataSet
		fun addLine(commonLineInstructions: ColumnInstructions, item: StoreItem, lineID: String)
		fun addLine(lineData: StoreItemData, instructions: ColumnInstructions): IOrderDataSetBuilder
		fun addDiscount(lineDiscountData: LineDiscountData?, documentID: String, lineID: String?)
		fun addDiscount(discountData: StoreItemData, instructions: ColumnInstructions)
		fun addTax(taxData: CursorRow)
		fun setHeader(headerData: CursorRow, instructions: ColumnInstructions): IOrderDataSetBuilder
		fun setDocumentID(documentID: String): IOrderDataSetBuilder
	}

	// Each row goes through CursorRow.copy into new lists, so adding or removing rows on the
	// result leaves this dataset's lists unchanged.
	fun copy(): OrderDataSet
	{
		val orderDataSet = OrderDataSet()
		orderDataSet.documentId = documentId
		orderDataSet.header = header.copy()
		orderDataSet.lines.addAll(lines.map { it.copy() })
		orderDataSet.discounts.addAll(discounts.map { it.copy() })
		orderDataSet.taxes.addAll(taxes.map { it.copy() })
		return orderDataSet
	}

	// The header's JSON object is the root and the child arrays are added as keys on it; a
	// JSONException is reported and turned into a null result.
	fun toJson(): JSONObject?
	{
		try
		{
			val dataSet = header.getJsonObject()
			val documentLines = JSONArray()
			for (line in lines)
				documentLines.put(line.getJsonObject())
			dataSet.put("DocumentLines", documentLines)

			val documentDiscounts = JSONArray()
			for (discount in discounts)
				documentDiscounts.put(discount.getJsonObject())

			// An empty discount or tax list leaves its key out entirely, which fromJSON accepts
			// because it checks has() for both; DocumentLines is always written, even as an empty
			// array.
			if (documentDiscounts.length() > 0)
				dataSet.put("DocumentDiscounts", documentDiscounts)
			
			val documentTaxes = JSONArray()
			for (tax in taxes)
				documentTaxes.put(tax.getJsonObject())

			if (documentTaxes.length() > 0)
				dataSet.put("DocumentTaxes", documentTaxes)

			return dataSet
		}
		catch (e: JSONException)
		{
			ErrorReporter.reportError(e)
		}
		return null
	}

	// Writes the header, lines, discounts and taxes into their tables inside the caller's
	// transaction, with the header marked with the given record status. Only the columns that the
	// table has are written, so row keys such as table-prefixed aliases are left out.
	fun saveToDB(db: SQLiteDatabase, status: RecordStatus)
	{
		// The status is put into the header row itself, so it stays there after the call.
		header.put("RecordStatus", status.value)
		insertRow(db, "Documents", header)
		for (line in lines)
			insertRow(db, "DocumentLines", line)
		for (discount in discounts)
			insertRow(db, "DocumentDiscounts", discount)
		for (tax in taxes)
			insertRow(db, "DocumentTaxes", tax)
	}

	private fun insertRow(db: SQLiteDatabase, table: String, row: CursorRow)
	{
		val tableColumns = mutableListOf<String>()
		db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
			val nameIndex = cursor.getColumnIndexOrThrow("name")
			while (cursor.moveToNext())
				tableColumns.add(cursor.getString(nameIndex))
		}
		// Columns are matched ignoring case; the table's own spelling is used in the statement.
		val columns = mutableListOf<String>()
		val values = mutableListOf<Any?>()
		for (column in tableColumns)
		{
			// Row keys with no table column are dropped; if a row holds both "price" and "Price",
			// whichever the key iteration meets first is used.
			val key = row.data.keys.firstOrNull { it.equals(column, true) } ?: continue
			columns.add(column)
			// SQLite binds any other Number as a long, so decimals go in as doubles.
			values.add(when (val value = row.data[key]) {
				is BigDecimal -> value.toDouble()
				else -> value
			})
		}
		// A row sharing no column with the table inserts nothing and raises no error.
		if (columns.isEmpty())
			return
		// For columns DocumentId and Price this builds "INSERT OR REPLACE INTO Documents
		// (DocumentId,Price) VALUES (?,?)"; a row clashing on a unique key replaces the stored
		// one, so saving the same document again overwrites it.
		db.execSQL("INSERT OR REPLACE INTO $table (${columns.joinToString(",")}) VALUES (${columns.joinToString(",") { "?" }})",
				values.toTypedArray())
	}

	// Stores raw rows beside their instructions; nothing is transformed until create runs.
	private class OrderDataSetBuilder : IOrderDataSetBuilder
	{
		private inner class LineInfo(val data: StoreItemData, val instructions: ColumnInstructions)

		// setHeader must be called before create, whose !! throws on a null header or
		// instructions.
		private var headerData: CursorRow? = null
		private var headerInstructions: ColumnInstructions? = null
		private var documentID: String? = null
		private val lines: MutableList<LineInfo> = mutableListOf()
		private val discounts: MutableList<LineInfo> = mutableListOf()
		private val taxes: MutableList<CursorRow> = mutableListOf()

		override fun setHeader(headerData: CursorRow, instructions: ColumnInstructions): IOrderDataSetBuilder
		{
			this.headerData = headerData
			headerInstructions = instructions

			return this
		}

		override fun setDocumentID(documentID: String): IOrderDataSetBuilder
		{
			this.documentID = documentID
			return this
		}

		override fun addLine(lineData: StoreItemData, instructions: ColumnInstructions): IOrderDataSetBuilder
		{
			lines.add(LineInfo(lineData, instructions))
			return this
		}

		// Builds a fresh ColumnInstructions from the shared one and adds this line's id, then
		// renames store columns to their table names and drops store-only columns such as the
		// _qty_ fields.
		override fun addLine(commonLineInstructions: ColumnInstructions, item: StoreItem, lineID: String)
		{
			val lineInstructions = ColumnInstructions(commonLineInstructions)

			/*add a DocumentLineId column*/
			lineInstructions.setValue("DocumentLineId", lineID)

			lineInstructions.translateColumn("itemgid", "ItemId")
			lineInstructions.translateColumn("MeasurementUnitAId", "MeasurementUnit1")
			lineInstructions.translateColumn("MeasurementUnitBId", "MeasurementUnit2")
			lineInstructions.translateColumn("MeasurementUnitCId", "MeasurementUnit3")

			lineInstructions.deleteColumns(
				"code",
				"quantity",
				"qty",
				"gid",
				"_mu_id",
				"_mu_name",
				"_qty_1",
				"_qty_2",
				"_qty_3",
				"linegid",
				"balance"
			)

			// zero quantities without a measurement unit and a zero price are written as nulls
			val itemData = item.data

			// A QuantityUnit2 of 0 with no MeasurementUnitBId becomes null, but a 0 stays 0 when
			// unit B is set.
			if (itemData.getFloat("QuantityUnit1") == 0f && itemData.getString("MeasurementUnitAId") == null)
				lineInstructions.setValue("QuantityUnit1", null)

			if (itemData.getFloat("QuantityUnit2") == 0f && itemData.getString("MeasurementUnitBId") == null)
				lineInstructions.setValue("QuantityUnit2", null)

			if (itemData.getFloat("QuantityUnit3") == 0f && itemData.getString("MeasurementUnitCId") == null)
				lineInstructions.setValue("QuantityUnit3", null)

			// Unlike the quantities, a zero price becomes null whatever the units.
			if (itemData.getFloat("Price") == 0.0f)
				lineInstructions.setValue("Price", null)

			// The item's data row is stored as it is; create copies it before the instructions
			// change it.
			addLine(itemData, lineInstructions)
		}

		override fun addDiscount(discountData: StoreItemData, instructions: ColumnInstructions)
		{
			discounts.add(LineInfo(discountData, instructions))
		}

		override fun addTax(taxData: CursorRow)
		{
			taxes.add(taxData)
		}

		// Each discount detail becomes its own row with a new random DocDiscountId; a null
		// lineDiscountData or empty details adds nothing, and a null lineID marks a header-level
		// discount.
		override fun addDiscount(lineDiscountData: LineDiscountData?, documentID: String, lineID: String?)
		{
			val details = lineDiscountData?.discountDetails
			if (details != null && details.size() != 0)
			{
				for (info in details.values())
				{
					val data = CursorRow()
					data.put("DocDiscountId", UUID.randomUUID().toString())
					data.put("DocumentId", documentID)
					data.put("DocumentLineId", lineID)
					data.put("DiscountTypeId", info.discountTypeId)
					data.put("ExecutionOrder", info.executionOrder)
					data.put("DiscountKind", info.discountKind)
					data.put("DiscountSource", info.discountSource)
					data.put("DiscountPercent", info.discountPercent)
					data.put("DiscountValue", info.discountValue)
					data.put("DiscountVATValue", info.discountVATValue)

					// Empty instructions mean create keeps the row exactly as built here.
					addDiscount(data.getStoreItemData(), ColumnInstructions.empty())
				}
			}
		}

		// Header, lines and discounts are transformed on copies, but tax rows are handed over as
		// the same objects given to addTax.
		override fun create(): OrderDataSet
		{
			val order = OrderDataSet().apply()
			{
				documentId = documentID
				header = headerData!!.copy().also()
				{ headerInstructions!!.transformRow(it) }
			}

			/*append the store generated lines*/
			for (line in lines)
			{
				val row = line.data.copy()
				line.instructions.transformRow(row)
				order.lines.add(row)
			}

			/*append the discounts generated*/
			for (discount in discounts)
			{
				val row = discount.data.copy()
				discount.instructions.transformRow(row)
				order.discounts.add(row)
			}

			/*append the taxes*/
			for (tax in taxes)
				order.taxes.add(tax)

			return order
		}
	}

	companion object
	{
		@JvmStatic
		fun fromMemoryBuilder(): IOrderDataSetBuilder
		{
			return OrderDataSetBuilder()
		}

		// Reads only the first element of the root array. DocumentLines must be present or documentJson.get
		// throws. DocumentDiscounts and DocumentTaxes are optional, and a non-array value for any
		// of these is ignored.
		@JvmStatic
		fun fromJSON(json: String): OrderDataSet
		{
			val order = OrderDataSet()

			val rootArray = JSONArray(json)
			// An empty root array makes getJSONObject(0) throw JSONException.
			val documentJson = rootArray.getJSONObject(0)
			
			order.header = CursorUtils.getRow(documentJson)
			if (order.header.contains("DocumentId"))
				order.documentId = order.header.getString("DocumentId")

			val linesValue = documentJson.get("DocumentLines")
			if (linesValue is JSONArray)
			{
				val lines: JSONArray = linesValue
				var i = 0
				val size = lines.length()
				while (i < size)
				{
					// Every array element must be a JSON object, or getJSONObject throws and the
					// whole parse fails.
					val lineJsonObject = lines.getJSONObject(i)
					order.lines.add(CursorUtils.getRow(lineJsonObject))
					i++
				}
			}

			if (documentJson.has("DocumentDiscounts"))
			{
				val discountsValue = documentJson.get("DocumentDiscounts")
				if (discountsValue is JSONArray)
				{
					val discounts: JSONArray = discountsValue
					var i = 0
					val size = discounts.length()
					while (i < size)
					{
						val discountJsonObject = discounts.getJSONObject(i)
						order.discounts.add(CursorUtils.getRow(discountJsonObject))
						i++
					}
				}
			}

			if (documentJson.has("DocumentTaxes"))
			{
				val taxesValue = documentJson.get("DocumentTaxes")
				if (taxesValue is JSONArray)
				{
					val taxes: JSONArray = taxesValue
					var i = 0
					val size = taxes.length()
					while (i < size)
					{
						val taxJsonObject = taxes.getJSONObject(i)
						order.taxes.add(CursorUtils.getRow(taxJsonObject))
						i++
					}
				}
			}

			return order
		}

		/**
		 * Creates an order dataset from the order header data and the memory stored order items
		 *
		 * @param headerData the order header data
		 * @param store the state holder for the current order state
		 * @param documentID the document id reference
		 * @return the order dataset
		 */
		@JvmStatic
		fun fromOrder(headerData: CursorRow, store: OrderStore, documentID: String): OrderDataSet
		{
			/*create the header instructions*/
			val headerInstructions = ColumnInstructions()
			// Header rows carry a lower-case comments key that is renamed to the Comments column.
			headerInstructions.translateColumn("comments", "Comments")
			headerInstructions.setValue("DocumentId", documentID)

			// The current time in the device's default time zone, written without a zone, such as
			// yyyy-MM-ddTHH:mm:ss.
			val calendar = Calendar.getInstance()
			calendar.timeInMillis = System.currentTimeMillis()
			headerInstructions.setValue("DocumentDate", DateTimeUtils.formatDate(calendar, "yyyy-MM-dd'T'HH:mm:ss"))

			// These header keys are removed before create, so they reach neither toJson nor the
			// table.
			headerInstructions.deleteColumns("cName", "descr", "address")

			/*set the cpapplied to zero if null*/
			if (headerData.get("CPApplied") == null)
				// This changes the caller's header row in place, not a copy.
				headerData.put("CPApplied", 0)

			/*creates the order dataset builder*/
			val builder = OrderDataSet.fromMemoryBuilder()
				.setDocumentID(documentID)
				.setHeader(headerData, headerInstructions) as OrderDataSetBuilder

			/*create the line instructions*/
			val lineInstructions = ColumnInstructions().apply()
			{ setValue("DocumentId", documentID) }

			/*prepare the lines of the order*/
			val lines = store.getOrderStoredItems(true)
			// A line keeps its stored DocumentLineId or gets a random UUID, and the same id goes
			// to the line and its discount rows so they stay linked.
			for (item in lines)
			{
				val lineID = item.data.getString("DocumentLineId") ?: UUID.randomUUID().toString()

				builder.addLine(lineInstructions, item, lineID)
				builder.addDiscount(item.lineDiscountData, documentID, lineID)
			}

			/*add the taxes*/
			for (tax in store.taxes)
				// The store's tax rows go in as they are, with no instructions applied.
				builder.addTax(tax)

			/*add the headerdiscount if exists*/
			builder.addDiscount(store.headerDiscountData, documentID, null)

			// The header discount was added after all lines, so its rows, carrying a null
			// DocumentLineId, come last in the discount list.
			return builder.create()
		}
	}
}
