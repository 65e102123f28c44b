/*
 * Reads a stored document and the settings that decide whether and how it may be cancelled, then
 * sends the cancel request to the server. Each check runs one SQL query through the inherited
 * loadScalar, loadSingleLineQuery or loadRawQuery helpers and returns a Result. All methods except
 * sendCancelRequest and getTableInfo catch any thrown error and return it as a failure. Every
 * document id is put into SQL with its single quotes doubled, so an id such as O'Neil becomes the
 * literal 'O''Neil'.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.TicketResponse
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.db.TableInfo
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.db.utils.RecordStatus
import gr.dorbeno.sfa.service.documents.cancel.CancellingDocumentNumberingData
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.log.LogCat
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Date

/**
 * Builds on AppRepository, passing a new BTManager created from the application for each
 * repository instance.
 */
class DocumentCancellationRepository(app: Application,
                                     dbm: DBManager,
                                     fm: FileManager,
                                     prefs: IPreferences,
                                     client: IClient)
    : AppRepository(app, dbm, fm, prefs, client, BTManager(app)) {
    /**
     * Returns the document's own columns merged at the top level of the map, plus three child row
     * lists under the keys DocumentLines, DocumentDiscounts and DocumentTaxes.
     */
    suspend fun loadDocument(documentId: String): Result<Map<String, Any>> {
        return try {
            val map = mutableMapOf<String, Any>()
            val query = "SELECT * FROM Documents WHERE DocumentId = '${documentId.replace("'", "''")}'"
            val docResults = loadRawQuery(query).getOrThrow
            // Exactly one header row must match; zero or several rows become a failure carrying
            // the id, before any child table is read.
            if (docResults.count() == 0) {
                throw Throwable(getString("Δεν βρέθηκε το παραστατικό με κωδικό %s", documentId))
            } else if (docResults.count() > 1) {
                throw Throwable(
                        getString("Βρέθηκαν πολλά παραστατικά με κωδικό %s", documentId))
            }

            // The header columns are copied first, so a header column with one of the three child
            // key names would be replaced by the child rows.
            map.putAll(docResults.first())
            map["DocumentLines"] = loadRawQuery(
                    "SELECT * FROM DocumentLines WHERE DocumentId = '${documentId.replace("'", "''")}'").getOrThrow
            map["DocumentDiscounts"] = loadRawQuery(
                    "SELECT * FROM DocumentDiscounts WHERE DocumentId = '${documentId.replace("'", "''")}'").getOrThrow
            map["DocumentTaxes"] = loadRawQuery(
                    "SELECT * FROM DocumentTaxes WHERE DocumentId = '${documentId.replace("'", "''")}'").getOrThrow

            Result.success(map)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun loadCancelNumbering(companyId:String, docTypeId: String, numberingId: String)
            :Result<CancellingDocumentNumberingData> {
        return try {

            // Finds which numbering series is used to cancel documents of the given series; a null
            // result means none is configured and stops the load.
            var cancelnumbering = loadScalar("SELECT CancelNumberingId " +
                    "FROM Numberings n " +
                    " WHERE CompanyId = '${companyId.replace("'", "''")}'" +
                    " AND NumberingId='${numberingId.replace("'", "''")}'")
                    .getOrThrow("Πρόβλημα κατά τη φόρτωση της αρίθμησης ακύρωσης")

            if (cancelnumbering == null) {
                throw(Throwable(getString("Δεν υπάρχει σειρά ακύρωσης για το παραστατικό")))
            }

            // A missing or failing document type code is tolerated and becomes an empty string,
            // unlike the numbering lookups, which fail the whole call.
            val code = loadScalar("SELECT Code FROM DocTypes WHERE CompanyId = '${companyId.replace("'", "''")}' " +
                            "AND DocTypeId='${docTypeId.replace("'", "''")}'").getOrNull() ?: ""

            val cancelNumberingData = loadSingleLineQuery("SELECT DisplayCode, CurrentNumber, Usage " +
                    "FROM Numberings WHERE CompanyId = '${companyId.replace("'", "''")}' " +
                    "AND NumberingId='$cancelnumbering'")
                    .getOrThrow

            // Columns arrive as strings; a null or non-numeric CurrentNumber or Usage falls back
            // to 0.
            val displayCode = cancelNumberingData["DisplayCode"] as String? ?: ""
            val currentNum = (cancelNumberingData["CurrentNumber"] as String?)?.toIntOrNull() ?: 0
            val usage = (cancelNumberingData["Usage"] as String?)?.toIntOrNull() ?: 0

            // The number handed out is the one after the stored CurrentNumber, e.g. a stored "41"
            // yields 42, and a missing value yields 1.
            Result.success(CancellingDocumentNumberingData(
                    docTypeId,
                    code,
                    usage,
                    displayCode,
                    cancelnumbering,
                    currentNum + 1))
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun isDocumentOffline(documentId: String): Result<Boolean> {
        return try {
            // A missing row or a non-numeric RecordStatus both end as a failure rather than false.
            val recordStatus = loadScalar("SELECT RecordStatus FROM Documents WHERE DocumentId = '${documentId.replace("'", "''")}'")
                    .getOrThrow
            val recordStatusValue = recordStatus?.toIntOrNull()
            if (recordStatusValue == null) {
                throw Throwable(getString("Δεν μπόρεσε να φορτωθεί η κατάσταση του αρχικού παραστατικού"))
            }

            // Any RecordStatus below 6 counts as offline, e.g. 5 gives true and 6 gives false.
            Result.success(recordStatusValue < 6)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    suspend fun getTableInfo(table: String): Result<TableInfo> {
        return withContext(dispatchers.IO) {
            // Reads and parses the schema file on the IO dispatcher, so file access stays off the
            // caller's thread.
            loadConfigurationFileToObject<TableInfo>("anew/schema/$table.tbl")
        }
    }

    suspend fun isFastDocument(documentId: String) : Result<Boolean> {
        return try {
            // The LEFT JOIN keeps the document type even when it has no entry type row; FastEntry
            // is then null and the result is false.
            val fastDoc = loadScalar("SELECT cet.FastEntry fastDoc " +
                    "FROM DocTypes dt " +
                    " LEFT JOIN CommEntryTypes cet ON cet.id = dt.DocTypeId AND cet.CompanyId = dt.CompanyId " +
                    " WHERE dt.DocTypeId = (select DocumentTypeId from Documents where DocumentId = '${documentId.replace("'", "''")}') ")
                    .getOrThrow?.toIntOrNull()

            // Only a FastEntry value of exactly 1 means fast entry; null, 0 or any other number
            // gives false.
            Result.success(fastDoc == 1)

        } catch (e: Throwable) {
            Result.failure("Υπήρξε πρόβλημα κατά την φόρτωση ρύθμισης γρήγορης τιμολόγησης", e)
        }

    }

    suspend fun isTransformedDocument(documentId: String): Result<Boolean> {
        return try {
            // Counts relations where this document is the source, so it is transformed once at
            // least one later entry was created from it.
            val transfCnt = loadScalar("SELECT Count(*) transformed " +
                    "FROM EntriesRelations WHERE FromDocumentId = '${documentId.replace("'", "''")}'")
                    .getOrThrow?.toIntOrNull() ?: 0

            Result.success(transfCnt >= 1)

        } catch (e: Throwable) {
            return Result.failure("Υπήρξε πρόβλημα κατά την φόρτωση ελέγχου μετασχηματισμού του παραστατικού", e)
        }
    }

        suspend fun hasSubmitsTaxInfo(documentId: String): Result<Boolean> {
        return try {
            // Yields 1 only for the two combinations SubmitsTaxInfo 1 with MDConError 1, or
            // SubmitsTaxInfo 2 with EpSendStatus 5; anything else, or a missing document, gives
            // false.
            val stringCnt = loadScalar("SELECT CASE " +
                            " WHEN SubmitsTaxInfo = 1 AND MDConError = 1 THEN 1 " +
                            " WHEN SubmitsTaxInfo = 2 AND EpSendStatus = 5 THEN 1 " +
                            " ELSE 0 END AS showMsg FROM Documents WHERE DocumentId = '${documentId.replace("'", "''")}'")
                            .getOrThrow

            val intCnt = stringCnt?.toIntOrNull()
            Result.success(intCnt == 1)
        } catch (e: Throwable) {
            return Result.failure("Υπήρξε πρόβλημα κατά την φόρτωση ελέγχου υποβολής παραστατικού", e)
        }
    }

    suspend fun canCancelDocument(documentId: String): Result<Boolean> {
        // check if document status is completed (status = 1) or if it is new document or if record status is pending
        // DO NOT ALLOW CANCELING THAT DOCUMENTS
        return try {
            // When no document matches, the scalar is null and the method returns false rather
            // than a failure.
            val cancel = loadScalar("SELECT CASE WHEN status != 1 THEN 0 " +
                    "WHEN recordStatus == ${RecordStatus.NEW.value} THEN 0 " +
                    "WHEN recordStatus == ${RecordStatus.PENDING.value} THEN 0 " +
                    "ELSE 1 END " +
                    "FROM DOCUMENTS WHERE  DocumentId = '${documentId.replace("'", "''")}' ")
                    .getOrThrow?.toIntOrNull()

            Result.success(cancel == 1)

        } catch(e: Throwable) {
            Result.failure("Υπήρξε πρόβλημα κατά την φόρτωση του ελέγχου ακύρωσης", e)
        }
    }

    suspend fun allowCancelDocumentToday(documentId: String): Result<Boolean> {
        //check if document is cancelable today
        return try {
            // Dates are compared as yyyy-MM-dd text, whose sort order matches calendar order. A
            // document dated today or later is always cancellable; an older one follows the
            // series' AllowCancelInSDate, which defaults to 1 when the series row or the value is
            // missing.
            val sql = "SELECT CASE " +
                    " WHEN subStr(d.documentDate,0,11) >= '${DateTimeUtils.formatDate(Date(), "yyyy-MM-dd")}' THEN 1 " +
                    " ELSE ifNull(n.AllowCancelInSDate,1)" +
                    "END FROM Documents d LEFT JOIN numberings n ON d.DocumentNumberingId = n.NumberingId " +
                    "WHERE d.DocumentId = '${documentId.replace("'", "''")}'"

            Result.success(loadScalar(sql).getOrThrow?.toIntOrNull() == 1)

        } catch (e: Throwable) {
            Result.failure("Υπήρξε πρόβλημα κατά την φόρτωση ρύθμισης ημερομηνίας τιμολόγησης", e)
        }
    }

    suspend fun sendCancelRequest(id: String, data: JSONObject): Result<TicketResponse> {
        // Turns the stored session token into a bearer header by replacing its ss-id= prefix; both
        // this header and the token from galaxyRequest are sent.
        val jwtToken = this.getGalaxyToken().replace("ss-id=", "Bearer ")
        val body = data.toString().toRequestBody("application/json".toMediaTypeOrNull())
        val response = galaxyRequest(false) {
            token, deviceId -> service.cancelEntry(token, deviceId, jwtToken, body)
        }

        // isSuccessful is compared with true so that a null value counts as failure.
        if (response.isSuccessful == true && response.body() != null) {
            val responses = response.body()!!
            // The server answers with a list; only the entry whose entityID equals the requested
            // id, ignoring case, is used.
            val entry = responses.firstOrNull { it.entityID.equals(id, true) }
            if (entry != null) {
                LogCat.log { "Cancel request response for ${entry.entityID}: ${entry.status} ${entry.statusName}" }

                // Statuses 1 and 2 are treated as accepted, but the entry is returned only when it
                // carries a job id.
                if (entry.status == 1 || entry.status == 2) {
                    val jobID = entry.jobID

                    if (jobID == null) {
                        return Result.failure(getString("Δεν μπόρεσε να ληφθεί ο κωδικός εργασίας"))
                    } else {
                        return Result.success(entry)
                    }
                } else {
                    // Any other status fails with the server's statusName as the message and its
                    // statusText as the cause.
                    return Result.failure(entry.statusName, Throwable(entry.statusText))
                }
            } else {
                return Result.failure(getString("Δεν λήφθηκαν δεδομένα για το id %s", id))
            }

        } else {
            // The error body is logged with the HTTP code before the failure is returned with the
            // code and HTTP message.
            val errData = getError(response)
            LogCat.log { "Cancel request failed: ${response.code()} ${errData.message}" }
            return Result.failure("${response.code()} : ${response.message()}", getError(response))
        }
    }

}
