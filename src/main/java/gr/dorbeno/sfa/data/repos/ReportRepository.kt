/*
 * Fetches report metadata, pages and files from the remote service through galaxyRequest, and
 * reads local data: a customer's email through SQL and insight type descriptions from an XML
 * configuration file. Outcomes come back as Result values, though getReportInfo and getReportPage
 * can still throw on an empty success body. downloadReport keeps files in the app cache and reuses
 * them by name. loadPdfPage renders one page of a local PDF into a bitmap. Disk and XML work is
 * moved onto IO dispatchers.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import gr.dorbeno.sfa.activities.reports.model.InsightTypeData
import gr.dorbeno.sfa.activities.reports.model.ReportData
import gr.dorbeno.sfa.activities.reports.model.ReportDataPageInfo
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.api.entities.ReportPageResponse
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.xml.attributeValue
import gr.dorbeno.sfa.data.xml.childrenNamed
import gr.dorbeno.sfa.data.xml.nodeAt

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * All dependencies go to AppRepository; app, fm, service and dispatchers used in the methods come
 * from there, since plain constructor parameters are not visible inside methods.
 */
class ReportRepository(
    app: Application,
    dm: DBManager,
    fm: FileManager,
    prefs: IPreferences,
    client: IClient,
    btm: BTManager
) : AppRepository(app, dm, fm, prefs, client, btm) {


    /**
     * Retrieves report information
     */
    suspend fun getReportInfo(
        path: String,
        pdf: Boolean,
        filters: String
    ): Result<ReportData> {

        // The filters string is sent unchanged as the JSON body and is not checked here.
        val body = filters.toRequestBody("application/json".toMediaTypeOrNull())
        val response = galaxyRequest { token, device -> service.getReportInfo(token, device, path, body) }
        return if (response.isSuccessful) {
            // An empty success body throws instead of returning a failure, so the exception
            // reaches the caller.
            val resp = response.body() ?: throw Throwable(getString("Λήφθηκε μη έγκυρο σώμα"))

            val documentId = resp.documentId
            val content = resp.uri
            // Only height and width are kept for each page, and pdf is passed through unchanged
            // from the caller.
            val pages = resp.pages.map { ReportDataPageInfo(it.height, it.width) }

            Result.success(ReportData(documentId, pdf, content, pages))
        } else {
            // The message joins code and reason, e.g. 404 with "Not Found" gives "404 : Not
            // Found".
            Result.failure("${response.code()} : ${response.message()}", getError(response))
        }
    }

    /**
     * Retrieves a report page
     */
    suspend fun getReportPage(
        path: String,
        page: Int
    ): Result<ReportPageResponse> {

        val response = galaxyRequest { token: String, device: String -> service.getReportPage(token, device, path, page) }
        return if (response.isSuccessful) {
            // A success with no body throws NullPointerException here rather than returning a
            // failure.
            Result.success(response.body()!!)
        } else {
            Result.failure("${response.code()} : ${response.message()}", getError(response))
        }
    }

    /**
     * Downloads a report into the cache directory, reusing an existing file unless forced
     */
    suspend fun downloadReport(
        reportPath: String,
        fileName: String,
        force: Boolean = false
    ): Result<File> {

        return try {
            var reportFile: File
            // The caller's fileName maps straight under cacheDir, so the same name always reaches
            // the same cached file.
            reportFile = File("${app.cacheDir.path}${File.separator}${fileName}")
            if (withContext(Dispatchers.IO) { reportFile.exists() }) {
                if (force) {
                    withContext(Dispatchers.IO) { reportFile.delete() }
                } else {
                    // An existing file is returned without asking the server, so only force
                    // replaces stale content.
                    return Result.success(reportFile)
                }
            }

            val res = galaxyRequest { token, device -> service.downloadReport(token, device, reportPath) }
            if (!res.isSuccessful) {
                return Result.failure(getError(res))
            }

            // A success with no body stream becomes a localized failure, and nothing is written.
            val inputStream = res.body()?.byteStream() ?: return Result.failure(getString("Δεν βρέθηκαν δεδομένα προς φόρτωση"))
            // saveStream reports errors through its Result, which is checked before the file is
            // handed back.
            val saveResult = fm.saveStream(inputStream, reportFile)
            if (saveResult.hasError) {
                return Result.failure(saveResult.error)
            }

            Result.success(reportFile)
        } catch (exception: Throwable) {
            Result.failure(exception)
        }
    }



    /**
     * Renders a single pdf page as a bitmap
     */
    suspend fun loadPdfPage(
        pdf: File,
        page: Int
    ): Result<Bitmap> {

        return try {
            withContext(Dispatchers.IO) {
                // Read from local file. Make sure to use MODE_READ_ONLY
                ParcelFileDescriptor.open(
                    pdf,
                    ParcelFileDescriptor.MODE_READ_ONLY
                ).use { fileDescriptor ->
                    PdfRenderer(fileDescriptor).use { renderer ->
                        if (page < 0 || page >= renderer.pageCount) {
                            // Pages are zero-based: with pageCount 3, pages 0 to 2 render and 3
                            // throws, which the catch below turns into a failure.
                            throw Throwable(getString("Δεν βρέθηκε η σελίδα %s", page.toString()))
                        }

                        // The page, renderer and descriptor are closed by the nested use blocks,
                        // but the bitmap outlives them.
                        renderer.openPage(page).use { currentPage ->

                            // Create a new ARGB_8888 bitmap of the page size
                            val bitmap = Bitmap.createBitmap(
                                currentPage.width,
                                currentPage.height,
                                Bitmap.Config.ARGB_8888
                            )

                            // Render the requested page
                            // Null clip and transform render the whole page scaled to the bitmap,
                            // which was created at the page's own size.
                            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            // The value of the innermost use block passes up through the others
                            // and becomes the result of withContext.
                            Result.success(bitmap)
                        }
                    }
                }
            }
        } catch (exception: Throwable) {
            Result.failure(exception)
        }

    }

    /**
     * Retrieves a customer's email address
     */
    suspend fun getCustomerEmail(customerId: String?): Result<String?> {

        return try {
            // A null id gives a successful null without running any query.
            if (customerId == null) return Result.success(null)

            // Single quotes are doubled inside the literal, e.g. O'Neil becomes O''Neil. The left
            // join still returns a row for a customer who has no contact.
            val sql = "select email from customers left join contacts on customers.ContactId = contacts.ContactId WHERE customers.CustomerId='${customerId.replace("'", "''")}'"
            val result = loadSingleLineQuery(sql)
            if (result.hasError) {
                return Result.failure(result.error)
            }

            val map = result.value
            // Only one column is selected, so the first entry holds the email. An empty map throws
            // NoSuchElementException, which the catch turns into a failure.
            Result.success(map.entries.first().value)

        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns data for the requested insight widget
     */
    suspend fun getInsightData(entity: String, key: String, type: String): Result<String> {
        // The closure gets the repository and all three arguments and runs on the IO dispatcher,
        // and its Result is returned unchanged.
        return withContext(dispatchers.io) {
            ReportRepositoryGetInsightDataClosure2(this@ReportRepository, entity, key, type).invoke(this)
        }
    }

    /**
     * Loads the descriptions of the given insight types for an entity
     */
    suspend fun loadTypeDescriptions(entity: String, types: List<String>): Result<List<InsightTypeData>> {
        return withContext(dispatchers.io) {
            try {
                // getOrThrow throws when the file cannot be loaded, and the catch below turns that
                // into a failure.
                val doc = loadConfigurationFileToXml("localization/type_descriptions.xml").getOrThrow
                val descriptions = mutableListOf<InsightTypeData>()

                // A document without a types node is a failure rather than an empty list.
                val typeNodes = doc.nodeAt("types")?.childrenNamed("type") ?: throw Throwable(getString("Λήφθηκαν λάθος πληροφορίες αναφοράς"))
                for (type in typeNodes) {

                    // Entity matching ignores case, and a node without an entity attribute never
                    // matches.
                    if (!entity.equals(type.attributeValue("entity"), true)) continue

                    val name = type.attributeValue("name") ?: continue
                    // Names also match without regard to case. The output follows XML order, not
                    // the order of types, and duplicate nodes are each added.
                    if( types.none { it.equals(name, true) }) continue

                    val title = type.attributeValue("title") ?: name

                    // Surrounding whitespace is trimmed, and a missing text falls back to a
                    // localized message.
                    val desc = type.textContent?.trim() ?: getString("Λήφθηκε άγνωστη απάντηση")
                    descriptions.add(InsightTypeData(name, title, desc))
                }

                Result.success(descriptions.toList())
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
    }

    companion object {
        const val TAG = "ReportRepository"
    }

}
