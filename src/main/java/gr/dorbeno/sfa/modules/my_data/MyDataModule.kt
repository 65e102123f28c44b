/*
 * Works out how a document type links to other documents and records a document's registration
 * status. Both getDocumentLinkType overloads build the same query and read one row of four
 * modifiers, either through a MainDBHelper cursor or through AppRepository. They then pass those
 * values to calcLinkType and turn any failure into 0. updateRegStatus writes InvoiceRegStatus and
 * reports the outcome as a Result.
 */
package gr.dorbeno.sfa.modules.my_data

import android.content.Context
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.repos.AppRepository
import gr.dorbeno.sfa.db.MainDBHelper
import gr.dorbeno.sfa.utils.toDbVal
import gr.dorbeno.sfa.utils.withIn
import gr.dorbeno.sfa.utils.collections.opt

object MyDataModule {

    /**
     * Synchronous path. A missing row or any database error yields 0, the same value as "no
     * linking".
     */
    fun getDocumentLinkType(context: Context, companyId: String?, docType: String?): Int {
        return try {
            val mods = loadMyDataModifiers(context, companyId, docType)
            calcLinkType(mods.quantity, mods.eBookCode, mods.myDataDispInfo, mods.reverseDelNote)
        } catch (_: Throwable) {
            0
        }
    }


    /**
     * Suspending path through the repository. Values arrive as strings, so a missing or
     * non-numeric value becomes 0 instead of failing.
     */
    suspend fun getDocumentLinkType(repo: AppRepository, companyId: String?, docType: String?): Int {
        return try {
            val mods = loadMyDataModifiers(repo, companyId, docType)
            calcLinkType(mods.quantity, mods.eBookCode, mods.myDataDispInfo, mods.reverseDelNote)
        } catch (_: Throwable) {
            0
        }
    }

    /**
     * Branches are tried in order and the first match wins. A quantityModifier of 0 always gives
     * 0. For example, with quantity 1 and code "9.3", reverseDelNote 1 gives 2, 0 gives 1, and any
     * other value gives 0.
     */
    private fun calcLinkType(quantityModifier: Int, eBookCode: String, myDataDispInfo: Int, reverseDelNote: Int): Int {
        // return 0 - no linking , 1 linked , 2 inverselylinked
        return if (quantityModifier != 0 && eBookCode.withIn("1.1", "11.1") && myDataDispInfo == 2) {
            1
        } else if (quantityModifier != 0 && eBookCode == "9.1") {
            1
        } else if (quantityModifier != 0 && eBookCode == "9.3" && reverseDelNote == 0) {
            1
        } else if (quantityModifier != 0 && eBookCode == "9.3" && reverseDelNote == 1) {
            2
        } else if (quantityModifier != 0 && eBookCode.withIn("5.2", "11.4")) {
            2
        } else {
            0
        }
    }

    /**
     * Columns are read by position, so they must match the SELECT order in loadQueryText. The use
     * blocks close the cursor, database and helper.
     */
    private fun loadMyDataModifiers(context: Context, companyId: String?, docType: String?): MyDataModifiers {
        val query = loadQueryText(companyId, docType)
        return MainDBHelper(context).use {
            it.readableDatabase.use { db ->
                db.rawQuery(query, null).use {
                    // Only the first row counts. An empty result throws, which getDocumentLinkType
                    // turns into 0.
                    if (it.moveToFirst())
                        MyDataModifiers(
                                quantity = it.getInt(0),
                                eBookCode = if (!it.isNull(1)) it.getString(1) ?: "" else "",
                                myDataDispInfo = it.getInt(2),
                                reverseDelNote = it.getInt(3)
                        )
                    else
                        throw Throwable("No lines found")
                }
            }
        }
    }

    private suspend fun loadMyDataModifiers(repo: AppRepository, companyId: String?, docType: String?): MyDataModifiers {
        val query = loadQueryText(companyId, docType)
        // getOrThrow raises on a failed Result, reaching the caller's catch. opt looks columns up
        // by the aliases given in loadQueryText.
        repo.loadSingleLineQuery(query).getOrThrow.run {
            return MyDataModifiers(
                    quantity = opt<String>("ItemTransVariableSign")?.toIntOrNull() ?: 0,
                    eBookCode = opt<String>("EbookEntryTypeCode") ?: "",
                    myDataDispInfo = opt<String>("MyDataDispInfo")?.toIntOrNull() ?: 0,
                    reverseDelNote = opt<String>("ReverseDelNote")?.toIntOrNull() ?: 0
            )
        }
    }

    /**
     * companyId and docType are spliced into the SQL text through toDbVal rather than bound. Only
     * rows with LineType 1, ItemNature 1 and the fixed ItemTransVariableId match.
     */
    private fun loadQueryText(companyId: String?, docType: String?) =
            "SELECT ItemTransVariableSign " +
                    ", ifNull(dtp.EbookEntryTypeCode,'') EbookEntryTypeCode" +
                    ",dtp.MyDataDispInfo MyDataDispInfo" +
                    ",dtp.ReverseDelNote ReverseDelNote " +
                    "  FROM DocTypeItemTransTypes dtitt " +
                    "  JOIN DocTypes dtp ON dtp.DocTypeId = dtitt.DocTypeId and dtp.CompanyId = ${companyId.toDbVal()} " +
                    "  JOIN ItemTransTypes itt ON dtitt.ItemTransTypeId = ITT.ItemTransTypeId " +
                    "  JOIN TypeVariables tv ON itt.ItemTransTypeId = tv.ItemTransTypeID " +
                    " WHERE dtitt.LineType=1 AND dtitt.ItemNature=1 AND dtitt.doctypeid = ${docType.toDbVal()} " +
                    "  AND tv.ItemTransVariableId  = '34b9702a-be5d-4628-8785-ec57b9473c41' "

    /**
     * status is an Int placed in the SQL text, while documentId is bound as a parameter. Any
     * exception becomes Result.failure instead of propagating.
     */
    fun updateRegStatus(context: Context, documentId: String, status: Int): Result<Unit> = try {
        val statement = "UPDATE Documents SET InvoiceRegStatus = $status WHERE DocumentId = ?"

        MainDBHelper(context).use {
            it.readableDatabase.use { db ->
                db.execSQL(statement, arrayOf<Any?>(documentId))
            }
        }
        Result.success()
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /**
     * One query row, already defaulted: missing numbers are 0 and a missing code is an empty
     * string.
     */
    private data class MyDataModifiers(val quantity: Int, val eBookCode: String, val myDataDispInfo: Int, val reverseDelNote: Int)
}
