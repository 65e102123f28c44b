/*
 * Cancels a saved document in one SQLite transaction. It marks the original as cancelled and saves
 * a mirrored cancelling document with fresh ids, a cancel numbering and sign-flipped amounts.
 * cancelDocument copies the data set twice, then runs fixed steps: mark the original, build and
 * save the cancelling document, advance the numbering counter, write negated item balance rows,
 * upsert a customer balance row, and mark any linked financial document. The lateinit fields are
 * shared between these steps, so the private methods depend on that order. The outcome goes to the
 * listener.
 */
package gr.dorbeno.sfa.documents

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult
import gr.dorbeno.sfa.documents.data.Document
import gr.dorbeno.sfa.documents.utils.OrderDataSet
import gr.dorbeno.sfa.documents.utils.numberings.NumberingInfo
import gr.dorbeno.sfa.utils.withDB
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.errors.ErrorReporter

import java.util.Calendar
import java.util.UUID

class DocumentCancellationHandler {

	/**
	 * When null, the outcome is not reported anywhere; errors still reach ErrorReporter.
	 */
	var cancellationResultListener: CancelableResultListener? = null
	/**
	 * Copied into the cancelling header's Justification, so it must be set before cancelDocument
	 * is called.
	 */
	var justification = ""
	/**
	 * Throws UninitializedPropertyAccessException if a private step runs before cancelDocument
	 * assigns it.
	 */
	private lateinit var cancelledDocument: OrderDataSet
	private lateinit var cancellingDocument: OrderDataSet
	/**
	 * Assigned only in setNumbering, so incrementCancelNumbering must run after
	 * createCancellingDocument.
	 */
	private lateinit var cancelNumberingInfo: NumberingInfo

	fun cancelDocument(documentDataSet: OrderDataSet) {
		// Two copies are needed because cancelledDocument.documentId is read after the cancelling
		// copy's documentId has been replaced.
		cancelledDocument = documentDataSet.copy()
		cancellingDocument = documentDataSet.copy()

		withDB { db ->
			db.beginTransaction()
			// updateUseCustomerBalance reads the cancelling document back from the Documents
			// table, so it must follow createCancellingDocument, which saves that row.
			try {
				editCancelledDocument(db)
				createCancellingDocument(db)
				incrementCancelNumbering(db)
				editUseItemBalanceQuantity(db)
				updateUseCustomerBalance(db)
				cancelFinDocumentIfExist(db)
				// The listener hears true before endTransaction commits.
				db.setTransactionSuccessful()
				cancellationResultListener?.onCancellationResult(true)
			} catch (e: Exception) {
				ErrorReporter.reportError(e)
				cancellationResultListener?.onCancellationResult(false, e)
			}
			// endTransaction commits only if setTransactionSuccessful ran; otherwise it rolls
			// back.
			db.endTransaction()
		}
	}

	/**
	 * Runs only when the header holds FinDocumentId as a String; a missing or non-String value
	 * skips the update.
	 */
	private fun cancelFinDocumentIfExist(db: SQLiteDatabase) {
		(cancelledDocument.header["FinDocumentId"] as? String)?.let {
			val query = "UPDATE FinDocuments SET Status = 2 WHERE FinDocumentId = ?"
			db.execSQL(query, arrayOf(it))
		}

	}

	/**
	 * Status 2 is the same value cancelFinDocumentIfExist writes to the financial document.
	 */
	private fun editCancelledDocument(db: SQLiteDatabase) {
		val query = "UPDATE Documents SET Status= 2 WHERE DocumentId=?"
		db.execSQL(query, arrayOf(cancelledDocument.documentId))
	}

	/**
	 * MediatorRoleId and InUse are read from the stored original row, not from the in-memory
	 * header.
	 */
	private fun createCancellingDocument(db: SQLiteDatabase) {
		val newDocumentId = UUID.randomUUID().toString()
		cancellingDocument.documentId = newDocumentId
		cancellingDocument.header["DocumentId"] = newDocumentId
		cancellingDocument.header["CancelledDocumentId"] = cancelledDocument.documentId
		cancellingDocument.header["DocumentDate"] = nowFormatted()
		cancellingDocument.header["Justification"] = justification
		cancellingDocument.header["Status"] = Document.STATUS_CANCELLING
		cancellingDocument.header["MediatorRoleId"] = getMediatorRoleId(db)

		cancellingDocument.header["InUse"] = getInUse(db)

		// Discounts and taxes are matched to a line by its old id before being repointed. Any
		// whose DocumentLineId matches no line keep their old ids and DocumentId.
		cancellingDocument.lines.forEach {
			val newLineId = UUID.randomUUID().toString()
			val oldLineId = it.getString("DocumentLineId")
			it.put("DocumentLineId", newLineId)
			it.put("DocumentId", newDocumentId)
			cancellingDocument.discounts.filter { it.getString("DocumentLineId") == oldLineId }
				.forEach {
					it.put("DocDiscountId", UUID.randomUUID().toString())
					it.put("DocumentLineId", newLineId)
					it.put("DocumentId", newDocumentId)
				}
			cancellingDocument.taxes.filter { it.getString("DocumentLineId") == oldLineId }
				.forEach {
					it.put("TaxesLineId", UUID.randomUUID().toString())
					it.put("DocumentLineId", newLineId)
					it.put("DocumentId", newDocumentId)
				}
		}
		// Numbering is set before negation, and the document is saved last with both already
		// applied.
		setNumbering(db)
		setNegativeFields()
		cancellingDocument.saveToDB(db, RecordStatus.OFFLINE_FINAL)
	}

	private fun getMediatorRoleId(db: SQLiteDatabase): String? {

		// stringOrNull lets an absent value come back as null.
		return SingleLineQueryResult().executeQueryWithOpenedDB(
			db,
			"SELECT MediatorRoleId FROM Documents WHERE DocumentId = " + sqlText(cancelledDocument.documentId),
			"MediatorRoleId"
		).stringOrNull
	}

	private fun getInUse(db: SQLiteDatabase): Int {
		return SingleLineQueryResult().executeQueryWithOpenedDB(
			db,
			"SELECT InUse FROM Documents WHERE DocumentId = " + sqlText(cancelledDocument.documentId),
			"InUse"
		).int

	}

	/**
	 * sqlEscapeString wraps the text in single quotes and doubles inner quotes. A null value
	 * becomes the literal text 'null' through toString, not SQL NULL.
	 */
	private fun sqlText(value: String?): String = DatabaseUtils.sqlEscapeString(value.toString())

	/**
	 * Uses the device's local time, without milliseconds or time zone.
	 */
	private fun nowFormatted(): String {
		val cal = Calendar.getInstance()
		cal.timeInMillis = System.currentTimeMillis()
		return DateTimeUtils.formatDate(cal, "yyyy-MM-dd'T'HH:mm:ss")
	}

	/**
	 * Looks up the cancel numbering linked to the original's numbering, then the doc type code,
	 * then that numbering's DisplayCode and CurrentNumber. For example, CurrentNumber 41 gives
	 * orderLastNumber 42 for NumberingInfo.
	 */
	private fun setNumbering(db: SQLiteDatabase) {
		val previousNumbering = cancellingDocument.header.getString("DocumentNumberingId")
		// A missing CompanyId becomes "", so the queries match only rows whose CompanyId is empty.
		val companyId = cancellingDocument.header.getString("CompanyId", "")
		val numberingId = getCancelNumberingOf(db, previousNumbering, companyId)
		// Falls back to the prefixed key "o.DocumentTypeId" when the plain key is absent.
		val docTypeId = cancellingDocument.header.getString("DocumentTypeId") ?: cancellingDocument.header.getString("o.DocumentTypeId")
		val docCode = SingleLineQueryResult().executeQueryWithOpenedDB(
			db,
			"SELECT Code FROM DocTypes WHERE CompanyId = " + sqlText(companyId) + " AND DocTypeId=" + sqlText(docTypeId),
			"Code"
		).stringOrNull
		val numbering = SingleLineQueryResult().executeQueryWithOpenedDB(
			db, String.format(
				"SELECT DisplayCode, CurrentNumber FROM Numberings WHERE CompanyId = %s AND NumberingId=%s", sqlText(companyId),
				sqlText(numberingId)
			), "DisplayCode", "CurrentNumber"
		)
		val orderDisplayCode = numbering.getString("DisplayCode")
		val orderCurrentNumber = numbering.getInt("CurrentNumber")
		val orderLastNumber = orderCurrentNumber + 1
		val usage = numbering.getInt("usage", 0)
		cancelNumberingInfo = NumberingInfo(
			companyId,
			"",
			docCode,
			"",
			previousNumbering,
			usage,
			docCode,
			orderDisplayCode,
			orderLastNumber
		)
		// Replaces the original's numbering id and number fields with the cancel numbering's
		// values.
		cancellingDocument.header["DocumentNumberingId"] = numberingId
		cancellingDocument.header["DocumentNumber"] = cancelNumberingInfo.getNumber()
		cancellingDocument.header["DocumentCode"] = cancelNumberingInfo.getCode()
		cancellingDocument.header["RefDocumentCode"] = cancelNumberingInfo.getRefCode()

	}

	/**
	 * Stores nextNumberToUse as CurrentNumber, which setNumbering reads as the base for +1 on the
	 * next cancellation.
	 */
	private fun incrementCancelNumbering(db: SQLiteDatabase) {
		val numberingId = cancellingDocument.header.getString("DocumentNumberingId")
		db.execSQL("UPDATE Numberings set CurrentNumber=? where NumberingId=?", arrayOf<Any?>(cancelNumberingInfo.nextNumberToUse, numberingId))
	}

	/**
	 * Copies every UseItemBalance row of the original and negates five amount columns: Quantity 5
	 * and Value 12.5 become -5 and -12.5. The copies share a fresh UUID as DocumentId, distinct
	 * from the cancelling document's id, and keep the original DocumentLineId and CreateDate. If
	 * no rows exist, nothing is inserted.
	 */
	private fun editUseItemBalanceQuantity(db: SQLiteDatabase) {
		val newId = UUID.randomUUID().toString()
		// Set by createCancellingDocument, so this step must run after it.
		val cancelledDocumentId = cancellingDocument.header.getString("CancelledDocumentId")
		val query = "INSERT INTO UseItemBalance (DocumentId, WarehouseId, ItemCompanyId, DocumentLineId, Quantity, Value, ReturnQuantity, ReturnValue, InitialLoad, CreateDate, CancelledDocumentId)" +
				" SELECT ?, WarehouseId, ItemCompanyId, DocumentLineId, -1*Quantity Quantity, -1*Value Value, -1*ReturnQuantity ReturnQuantity, -1*ReturnValue ReturnValue, -1*InitialLoad InitialLoad, CreateDate, ? FROM UseItemBalance WHERE DocumentId = ?"
		db.execSQL(query, arrayOf<Any?>(newId, cancelledDocumentId, cancelledDocumentId))
	}

	/**
	 * Builds one balance row for the cancelling document. AC is the table maximum plus 1, and the
	 * starting figures come from the customer's highest-AC row belonging to another document.
	 * d.TotalValue times its variable sign is added to debit or credit, depending on which of two
	 * fixed variable ids applies. The linked financial header line's value is subtracted the same
	 * way, and Balance is debit minus credit, stored via printf('%f'). Example: prior debit 100
	 * and credit 30, with TotalValue -50 at sign 1 on the debit id and no financial document,
	 * gives debit 50.000000, credit 30.000000 and Balance 20.000000.
	 */
	private fun updateUseCustomerBalance(db: SQLiteDatabase) {
		// The as? cast skips the upsert if DocumentId is missing or not a String.
		val documentId = cancellingDocument.header["DocumentId"] as? String
		if (documentId != null) {
			val upsert = ("INSERT OR REPLACE INTO UseCustomerBalance (AC, DocumentId, DocumentDate, CustomerId, PreviousBalance, Debit, Credit, Balance, UnsetRecBill,UnsetRecBillThird)  " +
					"SELECT ( SELECT ifNull(MAX(AC), 0) + 1 FROM UseCustomerBalance ) AS AC,        d.DocumentId,       d.DocumentDate,        d.CustomerId,        ifNull(ucb.balance, 0) AS PreviousBalance,        " +
					"printf('%f', ifNull(ucb.debit, 0)" +
					"            + (d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '59188bba-3dda-427c-b1c2-080eb08e6dc9' THEN 1 ELSE 0 END))" +
					"            - (ifNull(fdl.TotalValue,0)  *  ifNull(fttv.TraderTransVariableSign,0)  * (case when lower(fttv.TraderTransVariableId)= '59188bba-3dda-427c-b1c2-080eb08e6dc9' then 1 else 0 end))" +
					"        ) debit," +
					"        printf('%f', ifNull(ucb.credit, 0)" +
					"            + (d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' THEN 1 ELSE 0 END))" +
					"            - (ifNull(fdl.TotalValue ,0) *  ifNull(fttv.TraderTransVariableSign,0) * (case when lower(fttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' then 1 else 0 end))" +
					"         ) credit," +
					"        printf('%f', ifNull(ucb.debit, 0)" +
					"            + (d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '59188bba-3dda-427c-b1c2-080eb08e6dc9' THEN 1 ELSE 0 END) )" +
					"            - (ifNull(fdl.TotalValue,0)  *  ifNull(fttv.TraderTransVariableSign,0)  * (case when lower(fttv.TraderTransVariableId)= '59188bba-3dda-427c-b1c2-080eb08e6dc9' then 1 else 0 end))" +
					"            - ifNull(ucb.credit, 0)" +
					"            - (d.TotalValue * ifNull(ttv.TraderTransVariableSign, 0) * (CASE WHEN lower(ttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' THEN 1 ELSE 0 END) )" +
					"            + (ifNull(fdl.TotalValue ,0) *  ifNull(fttv.TraderTransVariableSign,0) * (case when lower(fttv.TraderTransVariableId) = '4575329f-709c-4cb5-9040-6d0b0a5c5ca5' then 1 else 0 end))" +
					"        ) Balance," +
					"        ifNull(ucb.UnsetRecBill, 0)," +
					"        ifNull(ucb.UnsetRecBillThird, 0)" +
					"   FROM Documents d" +
					"        LEFT JOIN DocTypes dt ON dt.DocTypeId = d.DocumentTypeId" +
					"        LEFT JOIN UseCustomerBalance ucb ON d.CustomerId = ucb.CustomerId AND ucb.DocumentId != d.DocumentId" +
					"        LEFT JOIN Documents cd on cd.DocumentId = d.CancelledDocumentId" +
					"        LEFT JOIN FinDocuments fd on fd.FinDocumentId = cd.FinDocumentId" +
					"        LEFT JOIN FinDocumentLines fdl ON fd.FinDocumentId = fdl.FinDocumentId AND fdl.IsHeader = 1" +
					"       LEFT JOIN FinDocTraderTransTypes fdtt on fdtt.FinDocTypeId = fd.FinDocumentTypeId" +
					"       LEFT JOIN TraderTypeVariables ttv ON dt.TraderTransTypeId = ttv.TraderTransTypeID" +
					"       LEFT JOIN TraderTypeVariables fttv ON fdtt.TraderTransTypeId = fttv.TraderTransTypeID" +
					"              AND fttv.TraderTransVariableId IN ('59188bba-3dda-427c-b1c2-080eb08e6dc9' ,'4575329f-709c-4cb5-9040-6d0b0a5c5ca5')" +
					"  WHERE d.DocumentId = ? ORDER BY ucb.AC DESC  limit 1")
			// INSERT OR REPLACE overwrites any existing row that conflicts on a unique key instead
			// of failing.
			db.execSQL(upsert, arrayOf<Any?>(documentId))
		}
	}

	/**
	 * Throws IllegalStateException when the original's numbering has no CancelNumberingId.
	 * cancelDocument catches it and rolls back.
	 */
	private fun getCancelNumberingOf(db: SQLiteDatabase, numberingID: String?, companyId: String): String {
		val cancelNumberingId = SingleLineQueryResult().executeQueryWithOpenedDB(
			db,
			"SELECT CancelNumberingId FROM Numberings n " + " WHERE CompanyId = " + sqlText(companyId) + " AND NumberingId=" + sqlText(numberingID),
			"CancelNumberingId"
		).stringOrNull
		return cancelNumberingId ?: throw IllegalStateException("Δεν υπάρχει σειρά ακύρωσης για το παραστατικό")
	}

	/**
	 * Touches only the cancelling copy; the original row in the database keeps its signs.
	 */
	private fun setNegativeFields() {
		negativeHeader()
		cancellingDocument.lines.forEach { negativeLine(it) }
		cancellingDocument.discounts.forEach { negativeDiscount(it) }
		cancellingDocument.taxes.forEach { negativeTax(it) }
	}

	/**
	 * Each named field is negated only if it holds a numeric value, so absent fields are skipped.
	 * For example, TotalValue 120.0 becomes -120.0.
	 */
	private fun negativeHeader() {
		negative(cancellingDocument.header, "HeaderDiscountValue")
		negative(cancellingDocument.header, "TotalNetValue")
		negative(cancellingDocument.header, "TotalNetVATValue")
		negative(cancellingDocument.header, "TotalDiscountValue")
		negative(cancellingDocument.header, "TotAftDiscVATValue")
		negative(cancellingDocument.header, "TotAftDiscNetValue")
		negative(cancellingDocument.header, "TotalGrossValue")
		negative(cancellingDocument.header, "TotalQuantity")
		negative(cancellingDocument.header, "TotalValue")
		negative(cancellingDocument.header, "TotalExtraChargesValue")
		negative(cancellingDocument.header, "TotalRetentionsValue")
		negative(cancellingDocument.header, "TotalTaxValue")
	}

	private fun negativeLine(line: CursorRow) {
		negative(line, "QuantityUnit1")
		negative(line, "QuantityUnit2")
		negative(line, "QuantityUnit3")
		negative(line, "AlterQty")
		negative(line, "NetValue")
		negative(line, "NetVATValue")
		negative(line, "TotalGrossValue")
		negative(line, "TotalDiscountValue")
		negative(line, "AfterDiscNetValue")
		negative(line, "AfterDiscVATValue")
		negative(line, "TotalValue")
	}

	private fun negativeDiscount(discount: CursorRow) {
		negative(discount, "DiscountValue")
		negative(discount, "DiscountVATValue")
	}

	private fun negativeTax(tax: CursorRow) {
		negative(tax, "TransactionValue")
		negative(tax, "ExChVATValue")
		negative(tax, "SubjectValue")
	}
}

/** Flips the sign of a numeric field of the row, if it holds one. */
fun negative(row: CursorRow, field: String) {
	// Only Int, Long, Float and Double are flipped; null, strings and other number types are left
	// as they are. Negating Int.MIN_VALUE or Long.MIN_VALUE overflows back to the same value.
	val value = row.get(field)
	when (value) {
		is Int -> row.put(field, -value)
		is Long -> row.put(field, -value)
		is Float -> row.put(field, -value)
		is Double -> row.put(field, -value)
	}
}
