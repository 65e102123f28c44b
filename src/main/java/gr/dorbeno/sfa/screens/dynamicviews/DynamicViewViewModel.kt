/*
 * Backs the dynamic report screen: it reads a command, report name and URI, and key value from the
 * launching intent, then exposes title, header and report data through LiveData. When a command is
 * present, construction loads the command's entity row and posts the title. executeReport
 * refreshes the token, fetches the schema and then the data, and publishes them together in one
 * DynamicViewSourceHandler. sendDynamicView looks up the customer's email and posts a share
 * chooser for a cached Customer file. backPressed removes those cached files before finishing.
 */
package gr.dorbeno.sfa.screens.dynamicviews

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.widget.TableRow

import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import gr.dorbeno.sfa.commands.appcommands.dynamicviews.DynamicViewsCommand
import gr.dorbeno.sfa.data.api.entities.DynamicViewReport
import gr.dorbeno.sfa.data.api.entities.DynamicViewSchema
import gr.dorbeno.sfa.data.repos.DynamicViewRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.base.BaseViewModel
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.utils.data.DataManager
import gr.dorbeno.sfa.utils.date.DateTimeUtils

import java.io.File
import java.util.Date

import kotlinx.coroutines.launch

class DynamicViewViewModel(application: Application,
        repo: DynamicViewRepository,
        intent: Intent? = null
) : BaseViewModel<DynamicViewRepository>(application, repo) {

    private val _title = MutableLiveData<String>()
    val mainTitle = _title as LiveData<String>

    private val _header = MutableLiveData<TableRow>()
    val header = _header as LiveData<TableRow>

    private val _sourceH = MutableLiveData<DynamicViewSourceHandler>()
    val sourceH = _sourceH as LiveData<DynamicViewSourceHandler>

    /**
     * Filled from the intent; the entity load and title setup run only if it is non-null at
     * construction.
     */
    var dynamicCommand: DynamicViewsCommand? = null

    /**
     * Set only when both the name and URI extras exist; executeReport dereferences it with !!, so
     * a missing report ends in reportError.
     */
    private var dynamicReport: DynamicViewReport? = null

    /**
     * Passed unchanged to getReportData and may be null.
     */
    private var keyValue: String? = null

    private var mDataRow: CursorRow? = null

    init {
        intent?.run {
            if (this.hasExtra("PARAM_COMMAND"))
                dynamicCommand = getParcelableExtra("PARAM_COMMAND")
        }

        intent?.run {
            if (this.hasExtra("PARAM_REPORT_NAME")
                    && this.hasExtra("PARAM_REPORT_URI")) {
                val name = getStringExtra("PARAM_REPORT_NAME")!!
                val uri = getStringExtra("PARAM_REPORT_URI")!!
                dynamicReport = DynamicViewReport(name, uri)
            }
        }

        intent?.run {
            if (this.hasExtra("PARAM_REPORT_KEY_VALUE"))
                keyValue = getStringExtra("PARAM_REPORT_KEY_VALUE")
        }

        // Without a command, the title LiveData is never given a value.
        if (dynamicCommand != null) {
            loadEntity()
            setupTitle()
        }
    }

    /**
     * Returns quietly when there is no command or no entityParam, leaving mDataRow null; otherwise
     * it loads the row with a fresh DataManager.
     */
    private fun loadEntity() {

        if (dynamicCommand == null)
            return

        if (dynamicCommand!!.entityParam == null)
            return

        val dm = DataManager()
        mDataRow = dynamicCommand!!.entityParam!!.load(app, dm)
    }

    fun backPressed() {
        deleteCacheFile()
        command.postValue(DynamicViewScreenCommands.Finish)
    }

    /**
     * Removes the exported report files from the cache directory
     */
    private fun deleteCacheFile() {
        val htmlFile = File(app.cacheDir.path + File.separator + "Customer.html")
        if (htmlFile.exists()) {
            htmlFile.delete()
        }
        val pdfFile = File(app.cacheDir.path + File.separator + "Customer.pdf")
        if (pdfFile.exists()) {
            pdfFile.delete()
        }
    }

    private fun setupTitle() {

        // Uses the report name when present, else the localized default label.
        _title.postValue(dynamicReport?.name ?: getString("Δυναμική προβολή"))
    }


    /**
     * do the send email
     */
    fun sendDynamicView(CustomerId: String?, fileEnding: String) {
        viewModelScope.launch {
            // Single quotes are doubled so the id stays inside the SQL literal, e.g. O'Neil
            // becomes O''Neil; a null id is interpolated as the text null.
            val sqlResult = repo.loadQuery("select email from customers left join contacts on customers.ContactId = contacts.ContactId WHERE customers.CustomerId='${CustomerId?.replace("'", "''")}'")
            // hasError is tested first, so value!! runs only on success; an error and an empty
            // result give the same warning.
            if (sqlResult.hasError || sqlResult.value!!.isEmpty()) {
                showWarning("Δεν βρέθηκε email")
                return@launch
            } else {
                // Only the first row's Email column is used.
                val email = sqlResult.getOrThrow[0]["Email"]
                if (email.isNullOrBlank()) {
                    showWarning("Δεν βρέθηκε email")
                    return@launch
                }

                val filelocation = app.cacheDir.path + File.separator + "Customer.$fileEnding"
                val file = File(filelocation)
                // The file must already exist in the cache; otherwise the warning names the
                // missing extension.
                if (file.exists()) {
                    val recipients = arrayOf(email)

                    val fileUri: Uri? = FileProvider.getUriForFile(
                            app,
                            app.packageName + ".provider",
                            File(app.cacheDir.path + File.separator + "Customer.$fileEnding"))

                    val emailIntent = Intent(Intent.ACTION_SEND).apply {
                        putExtra(Intent.EXTRA_EMAIL, recipients)
                        // html in any case gives text/html; every other ending, e.g. docx, is sent
                        // as application/pdf.
                        type = if (fileEnding.equals("html", ignoreCase = true)) "text/html" else "application/pdf"
                        // Lets the receiving mail app read the FileProvider content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        putExtra(Intent.EXTRA_STREAM, fileUri)
                    }
                    val sendIntent =
                            Intent.createChooser(emailIntent, "Sending email ...")
                    command.postValue(ScreenCommand.StartIntent(true) { sendIntent })
                } else {
                    showWarning("Το αρχείο $fileEnding δεν βρέθηκε")
                }
            }
        }
    }


    fun executeReport() {
        // The finally block clears loading on both success and failure.
        setLoading(true)

        viewModelScope.launch {
            val sourceHandler = DynamicViewSourceHandler()

            try {
                // A non-null result is an error message, thrown so it reaches reportError.
                val refreshToken = repo.refreshToken()
                if (refreshToken != null)
                    throw Exception(refreshToken)

                // The schema is fetched before the data; getOrThrow on a failed schema skips the
                // data request.
                repo.getReportSchema(dynamicReport!!).also { metadataResult ->

                    val metadata: DynamicViewSchema? = metadataResult.getOrThrow

                    sourceHandler.metadata = metadata

                    repo.getReportData(dynamicReport!!, keyValue).also{ sourceResult ->

                        val source: String? = sourceResult.getOrThrow

                        sourceHandler.source = source

                        // Clock time only, e.g. 14:05:09.
                        val time = getString("Τελευταία ενημέρωση") + ": " + DateTimeUtils.formatDate(Date(), "HH:mm:ss")
                        sourceHandler.timeStamp = time

                        // Posted only after both calls succeed, so observers never receive a
                        // half-filled handler.
                        _sourceH.postValue(sourceHandler)
                    }
                }
            } catch (error: Throwable) {
                reportError(error)
            } finally {
                setLoading(false)
            }
        }
    }

}
