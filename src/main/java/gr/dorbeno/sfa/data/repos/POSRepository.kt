/*
 * Builds payment-terminal requests for a document and keeps a local log of terminal responses.
 * Each builder reads the document, company and terminal rows from the local database with
 * single-row queries. A missing column becomes a Throwable with a localized message, and every
 * outcome is wrapped in Result rather than thrown. getToken posts its body at once. loadWebData,
 * loadWebCancelData and loadCancelTokenData only return a JSONObject, which askPayment, askCancel
 * or askCancelToken can send through the shared ask method. saveResponse and getResponseFor write
 * and read POSTransactions rows by action key, so a response stored under a key is found again
 * with the same key.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.util.Base64
import gr.dorbeno.sfa.activities.pos.model.POSAction
import gr.dorbeno.sfa.activities.pos.model.POSPaymentType
import gr.dorbeno.sfa.activities.pos.model.POSProvider
import gr.dorbeno.sfa.activities.pos.model.POSResponse
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.TicketResponse
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.entities.ISVData
import gr.dorbeno.sfa.data.repos.entities.TokenData
import gr.dorbeno.sfa.utils.toDbVal
import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.date.toString
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import gr.dorbeno.sfa.utils.log.LogCat
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Calendar
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

/**
 * Passes every dependency straight to AppRepository and declares no state of its own.
 */
class POSRepository(app: Application, dm: DBManager, fm: FileManager, prefs: IPreferences, client: IClient, btm: BTManager) : AppRepository(app, dm, fm, prefs, client, btm) {

    companion object {
        const val TAG = "POSRepository"
    }

    /**
     * Requests a signed payment token for one document. Amounts arrive as integer cents and are
     * sent as decimals: net 1000, vat 240 and total 1240 become 10.0, 2.4 and 12.4, and
     * PaymentAmount always equals TotalValue. On an HTTP success with a body, the response fields
     * are combined with the terminal id, trade entry id, provider and isWeb into TokenData.
     */
    suspend fun getToken(finDocumentId: String, net: Int, vat: Int, total: Int, provider: POSProvider, isWeb: Boolean): Result<TokenData> {
        return try {
            // The company row is picked by the companyId preference.
            val companyData = loadSingleLineQuery("select CompanyId, TIN from companies where companyId = '${prefs.companyId}'").getOrThrow("Πρόβλημα κατά τη φόρτωση των πληροφοριών εταιρείας")
            // The terminal row is chosen by the provider value and the web flag, written as 1 or
            // 0.
            val eftData = loadSingleLineQuery("select Id, TerminalId from eftDevices where EFTProvider = ${provider.value} AND IsWeb = ${if (isWeb == true) 1 else 0}").getOrThrow("Πρόβλημα κατά τη φόρτωση των πληροφοριών συσκευής")
            // Prefers the Documents row linked to this financial document. When one exists, its
            // id, trade entry, e-Books type code and numbering display code are used; otherwise
            // the FinDocuments row's own values are used.
            val additionalData = loadSingleLineQuery(" SELECT ifNull(d.DocumentId, f.FinDocumentId) AS DocumentId,"
                    + "       CASE WHEN d.DocumentId IS NOT NULL THEN d.TradeEntryId ELSE f.TradeEntryId END AS TradeEntryId,"
                    + "       CASE WHEN d.DocumentId IS NOT NULL THEN dt.EbookEntryTypeCode ELSE fdt.EbookEntryTypeCode END AS EbookEntryTypeCode,"
                    + "       CASE WHEN d.DocumentId IS NOT NULL THEN n.DisplayCode ELSE fn.DisplayCode END AS DisplayCode "
                    + " FROM FinDocuments f "
                    + " LEFT JOIN FinDocTypes fdt ON fdt.FinDocTypeId = f.FinDocumentTypeId "
                    + " LEFT JOIN Numberings fn ON f.DocumentNumberingId = fn.numberingId "
                    + " LEFT JOIN Documents d ON f.FinDocumentId = d.FinDocumentId "
                    + " LEFT JOIN DocTypes dt ON dt.DocTypeId = d.DocumentTypeId "
                    + " LEFT JOIN Numberings n ON d.DocumentNumberingId = n.NumberingId "
                    + "WHERE f.FinDocumentId =  '$finDocumentId'"
            ).getOrThrow("Πρόβλημα κατά τη φόρτωση των πληροφοριών του παραστατικού")
            // Emptiness is checked only for the terminal and document rows. An empty company row
            // still fails below, because its keys are then missing.
            if (eftData.isEmpty()) throw Throwable(getString("Δεν υπάρχει ενεργή SoftPOS σύνδεση για τη συγκεκριμένη συσκευή"))
            if (additionalData.isEmpty()) throw Throwable(getString("Δεν υπάρχουν δεδομένα για το συγκεκριμένο παραστατικό"))
            // Each required column is read with the elvis operator, so the first null column ends
            // the method with its own message and later columns are not checked.
            val deviceId = eftData["Id"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός της συσκευής"))
            val terminalId = eftData["TerminalId"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός του τερματικού"))
            val erpVat = companyData["TIN"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί το ΑΦΜ της εταιρείας"))
            val erpId = companyData["CompanyId"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός της εταιρείας"))
            val docId = additionalData["DocumentId"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός του παραστατικού"))
            val tradeEntryId = additionalData["TradeEntryId"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός συναλλαγής"))
            val invoiceType = additionalData["EbookEntryTypeCode"] ?: throw Throwable(getString("Δεν είναι δυνατή η έναρξη της συναλλαγής επειδή οι πληροφορίες τύπου καταχώρισης e-Books δεν είναι διαθέσιμες στον επιλεγμένο τύπο καταχώρισης πωλήσεων"))
            val displayNumber = additionalData["DisplayCode"] ?: throw Throwable(getString("Δεν είναι δυνατή η έναρξη της συναλλαγής επειδή οι πληροφορίες τύπου καταχώρισης e-Books δεν είναι διαθέσιμες στον επιλεγμένο τύπο καταχώρισης πωλήσεων"))
            val jsonObject = JSONObject()
            // Origin and IssuerBranch are fixed values, not read from the database.
            jsonObject.put("Origin", 3)
            jsonObject.put("CompanyId", erpId)
            // OfficialDate is today's device date as yyyy-MM-dd, not the document's date;
            // loadWebData sends the stored document date instead.
            jsonObject.put("OfficialDate", Date().toString("yyyy-MM-dd"))
            jsonObject.put("IssuerTIN", erpVat)
            jsonObject.put("IssuerBranch", "1234")
            jsonObject.put("ebDocNum", docId)
            jsonObject.put("TradeEntryId", tradeEntryId)
            jsonObject.put("eBETCode", invoiceType)
            jsonObject.put("ebDocCode", displayNumber)
            jsonObject.put("NetValue", net / 100.0)
            jsonObject.put("VatValue", vat / 100.0)
            jsonObject.put("TotalValue", total / 100.0)
            jsonObject.put("PaymentAmount", total / 100.0)
            jsonObject.put("Mark", null)
            jsonObject.put("DeviceID", deviceId)
            // The body is serialized once before the request, so galaxyRequest only has to supply
            // the token and device arguments.
            val body = jsonObject.toString().toRequestBody("application/json".toMediaTypeOrNull());
            val responseObject = galaxyRequest { token, device -> service.getPOSToken(token, device, body) }
            val response = responseObject.body()
            // A 2xx response with an empty body also counts as a failure and goes through
            // getError. The failure message reads like "500 : Internal Server Error".
            return if (responseObject.isSuccessful && response != null) {
                Result.success(TokenData(response.signature, response.timeStamp, terminalId, tradeEntryId, response.receiptId, response.efpId, response.workPostId, provider, isWeb))
            } else {
                val error = getError(responseObject)
                Result.failure(responseObject.code().toString() + " : " + responseObject.message(), error)
            }
        } catch (exc: Throwable) {
            // Any Throwable from the queries, the column checks or the network call comes back as
            // a failed Result rather than being rethrown.
            Result.failure(exc)
        }
    }

    /**
     * Builds the body for cancelling a payment token but does not send it. The body is an
     * Execute/CancelPayment action on the document, and its SourceData array holds one object with
     * the trade entry id and the signature sig.
     */
    suspend fun loadCancelTokenData(finDocumentId: String, sig: String): Result<JSONObject> {
        return try {
            // Uses the same Documents-over-FinDocuments preference as getToken, limited to the id
            // and the trade entry id.
            val additionalData = loadSingleLineQuery("select ifNull(d.DocumentId, f.FinDocumentId) AS DocumentId," +
                    "CASE WHEN d.DocumentId IS NOT NULL THEN d.TradeEntryId ELSE f.TradeEntryId END AS TradeEntryId " +
                    " FROM FinDocuments f LEFT JOIN Documents d ON f.FinDocumentId = d.FinDocumentId WHERE f.FinDocumentId = '$finDocumentId'").getOrThrow("Πρόβλημα κατά τη φόρτωση των πληροφοριών του παραστατικού")
            if (additionalData.isEmpty()) throw Throwable(getString("Δεν υπάρχουν δεδομένα για το συγκεκριμένο παραστατικό"))
            val tradeEntryId = additionalData["TradeEntryId"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός συναλλαγής"))
            // Only the trade entry id is required here. DocumentId falls back to the financial
            // document id through ifNull in the query.
            val documentId = additionalData["DocumentId"]
            val jsonObject = JSONObject()
            jsonObject.put("EntityID", documentId)
            jsonObject.put("Action", "Execute")
            jsonObject.put("ActionName", "CancelPayment")
            val sourceData = JSONArray()
            val cancelJson = JSONObject()
            cancelJson.put("TradeEntryId", tradeEntryId)
            cancelJson.put("Signature", sig)
            sourceData.put(cancelJson)
            jsonObject.put("SourceData", sourceData)
            Result.success(jsonObject)
        } catch (exc: Throwable) {
            Result.failure(exc)
        }
    }

    /**
     * Loads the ISV client id, the decrypted client secret and the source code for the terminal
     * with this id and provider number. A missing row or column, or a secret that cannot be
     * decrypted, fails the Result with a localized message.
     */
    suspend fun getISVData(provider:Int,terminalId:String):Result<ISVData>{
        return try {
            val data = loadSingleLineQuery("select ISVClientId,ISVClientSecret,ISVSourceCode from eftDevices where terminalId = '$terminalId' and EFTProvider=$provider ").getOrThrow("Πρόβλημα κατά τη φόρτωση των πληροφοριών συσκευής")
            if(data.isEmpty()) throw Throwable(getString("Δεν υπάρχει ενεργή SoftPOS σύνδεση για τη συγκεκριμένη συσκευή"))
            val clientId = data["ISVClientId"] ?: throw Throwable(getString("Πρόβλημα κατά τη φόρτωση των πληροφοριών ISV"))
            val secret = data["ISVClientSecret"] ?: throw Throwable(getString("Πρόβλημα κατά τη φόρτωση των πληροφοριών ISV"))
            // decrypt returns null instead of throwing, so bad Base64, bad padding or a wrong key
            // all end at this message.
            val decrypted = decrypt(secret) ?: throw Throwable(getString("Δεν μπόρεσε να αποκρυπτογραφηθεί ο κωδικός της συσκευής"))
            val code = data["ISVSourceCode"] ?: throw Throwable(getString("Πρόβλημα κατά τη φόρτωση των πληροφοριών ISV"))
            Result.success(ISVData(clientId, decrypted, code))
        } catch (exc: Throwable) {
            Result.failure(exc)
        }
    }

    // Decrypts a Base64 encoded 3DES value; returns null on any failure
    private fun decrypt(encrypted: String): String? {
        return try {
            // The key bytes are the MD5 digest of a fixed ASCII string, so the same string always
            // yields the same key.
            val digest: MessageDigest = MessageDigest.getInstance("MD5")
            val key = digest.digest("KEY_PLACEHOLDER".toByteArray(StandardCharsets.US_ASCII))
            val keySpec = SecretKeySpec(key, "DESede")
            // ECB mode takes no IV, so the cipher text alone is enough. doFinal strips the PKCS5
            // padding and throws on invalid padding, which the catch turns into null.
            val cipher: Cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec)
            // The stored secret is Base64 text, and the decrypted bytes are read back as US-ASCII.
            val plainTextBytes = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT))
            String(plainTextBytes, StandardCharsets.US_ASCII)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reports whether the payment app for provider is on the device. When the shouldCheckForPOSApp
     * preference is off, it returns true without checking. Otherwise each provider is checked
     * against its own package names: a demo or debug package in test mode (one provider accepts
     * either of two), and a release package outside test mode. One provider needs no app and is
     * always true, and any unlisted provider is false.
     */
    fun isProviderAppInstalled(provider: POSProvider): Boolean {
        var installed = false
        if (prefs.shouldCheckForPOSApp) {
            // Test-mode branches come first. A provider without a test-mode branch falls through
            // to the normal checks, so the provider needing no app still returns true in test
            // mode.
            installed = if (prefs.posTestMode && provider == POSProvider.Viva) {
                isAppInstalled("com.vivawallet.spoc.payapp.demo")
            } else if (prefs.posTestMode && provider == POSProvider.NBG) {
                isAppInstalled("com.mellongroup.nbgsoftpos.debug") || isAppInstalled("com.mellongroup.nbgsoftpos.revised.debug")
            } else if (provider == POSProvider.Viva) {
                isAppInstalled("com.vivawallet.spoc.payapp")
            } else if (provider == POSProvider.EPay) {
                true
            } else if (provider == POSProvider.NBG) {
                isAppInstalled("com.mellongroup.nbgsoftpos.revised")
            } else {
                false
            }
        } else {
            installed = true
        }
        return installed
    }

    /**
     * Builds an Execute/EftPayment request for paying or refunding a document through a web
     * terminal, but does not send it. A non-null refundId makes TransType 2 instead of 1 and is
     * sent as eftTransIdForRefund. Amounts are cents divided by 100: total 5000 becomes 50.0 for
     * both TotalValue and PaymentAmount. Installments are passed through unchanged.
     */
    suspend fun loadWebData(finDocumentId: String, net: Int, vat: Int, total: Int, provider: POSProvider, installments: Int, refundId: String?, payType: POSPaymentType?): Result<JSONObject> {
        return try {
            // The two inner joins drop the row, which triggers the empty-data error, when the
            // financial document has no header line (isHeader = 1) or no web terminal exists for
            // the provider. The other joins are LEFT, so a missing type, numbering, customer or
            // company only shows up as a null column. TraderId and the customer come from the
            // Documents row when present, otherwise from the header line.
            val data = loadSingleLineQuery("select ifNull(d.DocumentId, f.FinDocumentId) AS DocumentId," +
                    "   CASE WHEN d.DocumentId IS NOT NULL THEN d.CompanyId ELSE f.CompanyId END AS CompanyId,"+
                    "   CASE WHEN d.DocumentId IS NOT NULL THEN d.CompanySiteId  ELSE f.CompanySiteId END AS CompanySiteId,"+
                    "   CASE WHEN d.DocumentId IS NOT NULL THEN d.TraderId  ELSE fdl.TraderId END AS TraderId,"+
                    "   CASE WHEN d.DocumentId IS NOT NULL THEN d.DocumentDate ELSE f.DocumentDate END AS DocumentDate,"+
                    "   CASE WHEN d.DocumentId IS NOT NULL THEN d.TradeEntryId  ELSE f.TradeEntryId END AS TradeEntryId ,"+
                    "   CASE WHEN d.DocumentId IS NOT NULL THEN c.CustomerId ELSE fc.CustomerId END AS CustomerId,"+
                    "   CASE WHEN d.DocumentId IS NOT NULL THEN c.CurrencyId ELSE fc.CurrencyId END AS CurrencyId,"+
                    "   CASE WHEN d.DocumentId IS NOT NULL THEN cp.TIN ELSE fcp.TIN END AS TIN,"+
                    "   CASE WHEN d.DocumentId IS NOT NULL THEN dt.EbookEntryTypeCode ELSE fdt.EbookEntryTypeCode END AS  EbookEntryTypeCode,"+
                    "   CASE WHEN d.DocumentId IS NOT NULL THEN n.DisplayCode ELSE fn.DisplayCode END AS  DisplayCode,"+
                    "   CASE WHEN d.DocumentId IS NOT NULL THEN dt.MDInvSpCat ELSE fdt.MDInvSpCat END AS MDInvSpCat,"+
                    "  e.id"+
                    " FROM FinDocuments f "+
                    "JOIN FinDocumentLines fdl ON f.FinDocumentId = fdl.FinDocumentId AND fdl.isHeader = 1 "+
                    "LEFT JOIN FinDocTypes fdt ON fdt.FinDocTypeId = f.FinDocumentTypeId "+
                    "LEFT JOIN Customers fc ON fc.CustomerId = fdl.CustomerId "+
                    "LEFT JOIN Numberings fn ON f.DocumentNumberingId = fn.numberingId "+
                    "LEFT JOIN Companies fcp ON fcp.CompanyId = f.CompanyId "+
                    "LEFT JOIN Documents d ON f.FinDocumentId = d.FinDocumentId "+
                    "LEFT JOIN DocTypes dt ON dt.DocTypeId = d.DocumentTypeId "+
                    "LEFT JOIN Numberings n ON d.DocumentNumberingId = n.numberingId "+
                    "LEFT JOIN Customers c ON c.CustomerId = d.CustomerId "+
                    "LEFT JOIN Companies cp ON cp.CompanyId = d.CompanyId "+
                    "JOIN EFTDevices e ON e.EFTProvider = ${provider.value} AND e.isWeb = 1 "+
                    "WHERE f.FinDocumentId = '$finDocumentId' ").getOrThrow(getString("Δεν μπόρεσαν να φορτωθούν τα δεδομένα για αποστολή είσπραξης μέσω Web"))
            if (data.isEmpty()) throw Throwable(getString("Δεν βρέθηκαν δεδομένα για την αποστολή είσπραξης μέσω WebEcr"))
            val documentId = data["DocumentId"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός του παραστατικού"))
            val companyId = data["CompanyId"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός της εταιρείας"))
            val companySiteId = data["CompanySiteId"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός του υποκαταστήματος"))
            val traderId = data["TraderId"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός συναλλασομένου"))
            val tradeEntryId = data["TradeEntryId"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός του παραστατικού"))
            val currency = data["CurrencyId"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός του νομίσματος συναλλαγής"))
            val tin = data["TIN"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί το ΑΦΜ της εταιρείας"))
            val terminalId = data["Id"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός του τερματικού"))
            // Only the part before "T" is kept, so a stored yyyy-MM-ddTHH:mm:ss value is sent as
            // yyyy-MM-dd. A value without "T" is kept whole.
            val docDate = data["DocumentDate"]?.substringBefore("T") ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί η ημερομηνία του παραστατικού"))
            val docType = data["EbookEntryTypeCode"] ?: throw Throwable(getString("Δεν είναι δυνατή η έναρξη της συναλλαγής επειδή οι πληροφορίες τύπου καταχώρισης e-Books δεν είναι διαθέσιμες στον επιλεγμένο τύπο καταχώρισης πωλήσεων"))
            val docNumber = data["DisplayCode"] ?: throw Throwable(getString("Δεν είναι δυνατή η έναρξη της συναλλαγής επειδή οι πληροφορίες τύπου καταχώρισης e-Books δεν είναι διαθέσιμες στον επιλεγμένο τύπο καταχώρισης πωλήσεων"))
            // MDInvSpCat must parse as an integer; a null and a non-numeric value fail with the
            // same message.
            val spCat = data["MDInvSpCat"]?.toIntOrNull() ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός ειδικής κατηγορίας"))
            val jsonObject = JSONObject()
            jsonObject.put("EntityID", documentId)
            jsonObject.put("Action", "Execute")
            jsonObject.put("ActionName", "EftPayment")
            val sourceData = JSONObject()
            // TransType is 2 when a refund id is given and 1 otherwise.
            sourceData.put("TransType", if(refundId != null) 2 else 1)
            sourceData.put("DeviceID", terminalId)
            sourceData.put("CompanyId", companyId)
            sourceData.put("CompanySiteId", companySiteId)
            sourceData.put("CurrTransId", currency)
            sourceData.put("TraderId", traderId)
            sourceData.put("OfficialDate", docDate)
            sourceData.put("IssuerTIN", tin)
            sourceData.put("IssuerBranch", "1234")
            sourceData.put("ebDocNum", documentId)
            sourceData.put("eBETCode", docType)
            sourceData.put("ebDocCode", docNumber)
            sourceData.put("NetValue", net / 100.0)
            sourceData.put("VatValue", vat / 100.0)
            sourceData.put("TotalValue", total / 100.0)
            sourceData.put("PaymentAmount", total / 100.0)
            sourceData.put("Instalments", installments)
            sourceData.put("TradeEntryId", tradeEntryId)
            sourceData.put("Mark", null)
            sourceData.put("eftTransIdForRefund", refundId)
            sourceData.put("MDInvSpCat", spCat)
            // PaymentType is written only for Card (0) and IRIS (1). A null payType, or any other
            // value, leaves the field out.
            if(payType != null){
                if(payType == POSPaymentType.Card){
                    sourceData.put("PaymentType",0)
                }else if(payType == POSPaymentType.IRIS){
                    sourceData.put("PaymentType",1)
                }
            }
            // SourceData is an array holding this single object, the same shape that
            // loadWebCancelData and loadCancelTokenData build.
            val sourceArray = JSONArray()
            sourceArray.put(sourceData)
           jsonObject.put("SourceData",sourceArray)
            Result.success(jsonObject)
        } catch (exc: Throwable) {
            Result.failure(exc)
        }
    }

    /**
     * Builds an Execute/Void request for a web terminal transaction but does not send it. Unlike
     * the payment body, EntityID is the terminal transaction id rather than the document id.
     * SourceData carries only the transaction, terminal and e-Books document identifiers.
     */
    suspend fun loadWebCancelData(finDocumentId: String, transactionId: String, provider: POSProvider): Result<JSONObject> {
        return try {
            // The terminal row is not checked for emptiness. When no web terminal exists for the
            // provider, the missing Id below produces the failure.
            val eftData =
                loadSingleLineQuery("select Id from eftDevices where EFTProvider = ${provider.value} AND IsWeb = 1").getOrThrow("Πρόβλημα κατά τη φόρτωση των πληροφοριών συσκευής")
            val additionalData = loadSingleLineQuery(
                "SELECT ifNull(d.DocumentId, f.FinDocumentId) AS DocumentId," +
                        "        CASE WHEN d.DocumentId IS NOT NULL THEN d.TradeEntryId ELSE f.TradeEntryId END AS TradeEntryId," +
                        "        CASE WHEN d.DocumentId IS NOT NULL THEN dt.EbookEntryTypeCode ELSE fdt.EbookEntryTypeCode END AS EbookEntryTypeCode," +
                        "        CASE WHEN d.DocumentId IS NOT NULL THEN n.DisplayCode ELSE fn.DisplayCode END AS DisplayCode " +
                        "  FROM FinDocuments f " +
                        "  LEFT JOIN FinDocTypes fdt ON fdt.FinDocTypeId = f.FinDocumentTypeId " +
                        "  LEFT JOIN Numberings fn ON f.DocumentNumberingId = fn.numberingId " +
                        "  LEFT JOIN Documents d ON f.FinDocumentId = d.FinDocumentId " +
                        "  LEFT JOIN DocTypes dt ON dt.DocTypeId = d.DocumentTypeId " +
                        "  LEFT JOIN Numberings n ON d.DocumentNumberingId = n.NumberingId " +
                        " WHERE f.FinDocumentId =  '$finDocumentId'"
            ).getOrThrow("Πρόβλημα κατά τη φόρτωση των πληροφοριών του παραστατικού")
            if (additionalData.isEmpty()) throw Throwable(getString("Δεν υπάρχουν δεδομένα για το συγκεκριμένο παραστατικό"))
            val terminalId = eftData["Id"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός της συσκευής"))
            val docId = additionalData["DocumentId"] ?: throw Throwable(getString("Δεν μπόρεσε να φορτωθεί ο κωδικός του παραστατικού"))
            val invoiceType = additionalData["EbookEntryTypeCode"] ?: throw Throwable(getString("Δεν είναι δυνατή η έναρξη της συναλλαγής επειδή οι πληροφορίες τύπου καταχώρισης e-Books δεν είναι διαθέσιμες στον επιλεγμένο τύπο καταχώρισης πωλήσεων"))
            val displayNumber = additionalData["DisplayCode"] ?: throw Throwable(getString("Δεν είναι δυνατή η έναρξη της συναλλαγής επειδή οι πληροφορίες τύπου καταχώρισης e-Books δεν είναι διαθέσιμες στον επιλεγμένο τύπο καταχώρισης πωλήσεων"))
            val jsonObject = JSONObject()
            jsonObject.put("EntityID", transactionId)
            jsonObject.put("Action", "Execute")
            jsonObject.put("ActionName", "Void")
            val sourceData = JSONObject()
            sourceData.put("EftTransId", transactionId)
            sourceData.put("DeviceID", terminalId)
            sourceData.put("ebDocNum", docId)
            sourceData.put("eBETCode", invoiceType)
            sourceData.put("ebDocCode", displayNumber)
            val sourceArray = JSONArray()
            sourceArray.put(sourceData)
            jsonObject.put("SourceData", sourceArray)
            Result.success(jsonObject)
        } catch (exc: Throwable) {
            Result.failure(exc)
        }
    }

    /**
     * Sends data to the payment endpoint through ask; a success holds the job id.
     */
    suspend fun askPayment(data: JSONObject) :Result<Int> = ask(data){ token,device,key,body ->
        service.requestPayment(token, device, key, body)
    }

     /**
      * Sends data to the void endpoint through ask; the result type is the same Result<Int> job
      * id.
      */
     suspend fun askCancel(data: JSONObject) = ask(data){ token,device,key,body ->
         service.voidPayment(token, device, key, body)
     }

    /**
     * Sends data to the token-cancel endpoint through ask, with the same job-id result.
     */
    suspend fun askCancelToken(data: JSONObject) = ask(data){ token,device,key,body ->
        service.cancelPOSToken(token, device, key, body)
    }

    /**
     * Shared sender for the three ask methods. It turns the stored session token into a bearer key
     * and posts data as JSON. Only the first ticket in the response list is read: status 1 or 2
     * with a jobID succeeds with that id, and any other status fails with "statusName:statusText".
     * HTTP errors are logged and fail with "code : message" and the parsed error.
     */
    private suspend fun ask(
        data: JSONObject,
        call: suspend (String, String, String, RequestBody) -> Response<List<TicketResponse>>
    ):Result<Int> {
        return try {
            // Only the lowercase prefix matches because ignoreCase is false, so "ss-id=abc"
            // becomes "Bearer abc". A token without that prefix is passed unchanged.
            val key = galaxyToken.replace("ss-id=", "Bearer ", false)
            val body: RequestBody = data.toString().toRequestBody("application/json".toMediaTypeOrNull())
            val clientResponse = galaxyRequest(false) { token, device -> call(token, device, key, body) }
            // firstOrNull gives null both for a missing body and for an empty list, so both cases
            // reach the no-valid-response failure.
            val galaxyResponse = clientResponse.body()?.firstOrNull()
            if (clientResponse.isSuccessful) {
                if (galaxyResponse == null) {
                    Result.failure("Δεν λήφθηκε έγκυρη απάντηση")
                } else if (!(galaxyResponse.status == 1 || galaxyResponse.status == 2)) {
                    Result.failure("${galaxyResponse.statusName}:${galaxyResponse.statusText}", Throwable(galaxyResponse.statusText))
                } else {
                    if (galaxyResponse.jobID == null) {
                        Result.failure("Δεν μπόρεσε να ληφθεί ο κωδικός εργασίας")
                    } else {
                       Result.success(galaxyResponse.jobID)
                    }
                }
            } else {
                val error = getError(clientResponse)
                LogCat.log { "POS request failed: ${clientResponse.code()} ${clientResponse.message()} - ${error.message}" }
                Result.failure(clientResponse.code().toString() + " : " + clientResponse.message(), getError(clientResponse))
            }
        } catch (exc: Throwable) {
            Result.failure(exc)
        }
    }

    /**
     * Stores one terminal response under key, together with the current time in epoch
     * milliseconds, and purges rows older than 60 days. Nullable booleans go through toIntDbVal as
     * 1, 0 or NULL; other values go through toDbVal. With INSERT OR IGNORE, a row the table
     * rejects through a constraint is dropped without an error instead of replacing an existing
     * row.
     */
    suspend fun saveResponse(key: String, response: POSResponse): Result<Unit> {
        return withContext(dispatchers.IO) {
            try {
                val cal = Calendar.getInstance()
                val date = cal.time
                val query = "INSERT OR IGNORE INTO POSTransactions ( " +
                        "  timeStamp, actionKey " +
                        "  , transactionId,provider,web, eftTransId, tradeEntryId, dateTime, cardNum " +
                        " , workPostId, efpId, refundId, voidId, installments, isIris " +
                        ") VALUES ( " +
                        "  ${date.time.toDbVal()}, ${key.toDbVal()}" +
                        ", ${response.transactionId.toDbVal()}, ${response.provider.toDbVal()}, ${response.webProvider.toIntDbVal()}, ${response.eftTransId.toDbVal()}, ${response.tradeEntryId.toDbVal()}, ${response.datetime.toDbVal()}, ${response.creditCardNum.toDbVal()}" +
                        ", ${response.workPostId.toDbVal()}, ${response.efpId.toDbVal()}, ${response.refundId.toDbVal()}, ${response.voidId.toDbVal()}, ${response.installments.toDbVal()}, ${response.isIris.toDbVal()}" +
                        "   " +
                        ");"
                // cal still holds the insert time, so subtracting 60 calendar days gives the
                // cutoff. The comparison uses epoch milliseconds, matching how timeStamp is
                // written in the insert.
                cal.add(Calendar.DATE, -60)
                val previousDate = cal.time
                val deleteQuery = "DELETE FROM POSTransactions WHERE timeStamp < ${previousDate.time}"
                // The purge runs before the insert, so it still happens when the insert fails. The
                // Result returned is the one from executing the insert.
                execute(deleteQuery)
                execute(query)
            } catch (exc: Throwable) {
                // Errors are logged and returned as a failed Result from the IO dispatcher.
                logError(exc)
                Result.failure(exc)
            }
        }
    }

    /**
     * Looks up the stored response for key and rebuilds a POSResponse. No row gives null. More
     * than one row, or a missing required field for Payment and Refund, is logged and also gives
     * null. For other actions every field may be null.
     */
    suspend fun getResponseFor(action: POSAction, key: String): POSResponse? {
        return withContext(dispatchers.IO) {
            try {
                val query = "SELECT * FROM POSTransactions WHERE actionKey = ${key.toDbVal()}"
                val data = loadQuery(query).getOrThrow

                if (data.isEmpty()) {
                    return@withContext null
                } else if (data.size > 1) {
                    throw Throwable("Too many lines received, expected 1 received ${data.size}")
                }
                val line = data.first()
                // Read stored fields
                val transactionId = line.opt("transactionId")
                val eftTransId = line.opt("eftTransId")
                val tradeEntryId = line.opt("tradeEntryId")
                val dateTime = line.opt("datetime")
                val creditCardNum = line.opt("cardNum")
                val workPostId = line.opt("workPostId")
                val efpId = line.opt("efpId")
                val provider = line.opt("provider")?.toIntOrNull()
                val web = line.opt("web")?.toIntOrNull()
                val voidId = line.opt("voidId")
                val refundId = line.opt("refundId")
                val installments = line.opt("installments")?.toIntOrNull() ?: 0
                val isIris = line.opt("isIris")?.toIntOrNull()

                // Validate fields based on action
                if (action == POSAction.Payment || action == POSAction.Refund) {
                    if (transactionId == null) throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "transactionId")
                    if (eftTransId == null) throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "eftTransId")
                    if (creditCardNum == null) throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "creditCardNum")
                    if (tradeEntryId == null) throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "tradeEntryId")
                    if (workPostId == null) throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "workPostId")
                    if (efpId == null) throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "efpId")
                    if (provider == null) throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "provider")
                    if (web == null) throw MessageThrowable("Δεν μπόρεσε να φορτωθεί τιμή για το %s", "webProvider")
                }
                return@withContext POSResponse(
                    transactionId,
                    eftTransId, tradeEntryId, dateTime, creditCardNum, workPostId, efpId, provider,
                    if (web == null || web != 1) (if (web == null || web != 0) null else false) else true,
                    voidId, refundId, installments, isIris = if(isIris == 1) true else false
                )
            } catch (exc: Throwable) {
                logError(exc)
                null
            }
        }
    }

    /**
     * Maps a nullable Boolean to 1, 0 or null for a SQL value; getResponseFor decodes the web
     * column back the same way.
     */
    private fun Boolean?.toIntDbVal():Int?{
        return when(this){
            null -> null
            true -> 1
            false -> 0
        }
    }
}
