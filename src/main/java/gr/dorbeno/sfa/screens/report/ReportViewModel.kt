/*
 * Drives a report screen. On creation it reads a ReportCommand from the launching intent, loads
 * the command's entity into a row when there is one, resolves the title against that row and
 * removes any cached report PDF. The screen then calls sendReport to email the cached PDF,
 * dateChanged to rebuild the command with new date bounds, and backPressed to clear the cache and
 * finish. deleteCacheFile and sendReport build the same cache path for customer_report.pdf, so
 * sendReport only works once that file has been created there.
 */
package gr.dorbeno.sfa.screens.report

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.commands.appcommands.reports.ReportCommand
import gr.dorbeno.sfa.data.repos.ReportRepository
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.base.BaseViewModel
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.utils.data.DataManager
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * With the default null intent, setup fails in init and the screen only gets a warning.
 */
class ReportViewModel(application: Application, repo: ReportRepository, dispatchers: IDispatchers, intent: Intent?=null) :
    BaseViewModel<ReportRepository>(application, repo, dispatchers) {
    private val _title = MutableLiveData<String>()
    val title: LiveData<String> = _title
    var reportCommand: ReportCommand? = null
        private set
    var dataRow: CursorRow? = null
        private set

    init {
        try {
            // The throw is caught below. The view model is still built, but reportCommand stays
            // null and no title is posted.
            if (intent == null || !intent.hasExtra("PARAM_REPORT_COMMAND"))
                throw Throwable("Invalid setup, no report command passed")
            reportCommand = intent.getParcelableExtra("PARAM_REPORT_COMMAND")
            if (this.reportCommand?.entity != null){
                val dataManager =  DataManager()
                dataRow = this.reportCommand?.entity?.load(application, dataManager)
            }
            var title = this.reportCommand?.title
            // The title is resolved only when a row was loaded. Otherwise the command's raw title
            // is posted unchanged.
            dataRow?.let { row ->
                this.reportCommand?.let {
                    val resolved = DataBindingResolver.resolve(
                        this.reportCommand?.title,
                        RowColumnBrowser(row),
                    )
                    title = resolved
                }
            }
            _title.postValue(title)

            // sendReport attaches whatever file sits at the cache path, so a PDF left from an
            // earlier screen is removed first.
            deleteCacheFile()
        }
        catch (e: Throwable) {
            // init cannot suspend, so the constructing thread blocks until the error has been
            // logged.
            runBlocking{repo.logError(e)}
            showWarning(e.message)
        }
    }

    fun backPressed(){
        // The PDF is removed before finishing, so it does not outlive the screen.
        deleteCacheFile()
        command.postValue(ReportScreenCommand.Finish)
    }

    private fun deleteCacheFile(){
        val rootPath = getApplication<Application>().cacheDir

        val sourcePath = rootPath.path+File.separator+"customer_report.pdf"
        val sourceFile = File(sourcePath)

        // The result of delete is ignored. A file that fails to delete stays in place and could
        // still be attached later.
        if(sourceFile.exists())
            sourceFile.delete()
    }

    fun sendReport(customerId: String?){
        // This warning does not return, so the lookup below still runs for a null or blank id.
        if(customerId.isNullOrBlank()) showWarning(getString(R.string.empty_email))

        viewModelScope.launch{
            // Doubling single quotes keeps the id inside the SQL string literal, so O'Neil becomes
            // O''Neil.
            val safeCustomerId = customerId?.replace("'", "''")
            val mail = repo.loadQuery("select email from customers left join contacts " +
                    "on customers.ContactId = contacts.ContactId "+
                    "WHERE customers.CustomerId='$safeCustomerId'")
            // A failed query and a customer with no row both lead to the same empty-email warning.
            if (mail.hasError || mail.value.isEmpty()){
                showWarning(getString(R.string.empty_email))
            }
            else{
                // Only the first row's Email column is used. The left join gives a null email when
                // no contact matches, and the blank check below catches it.
                val mailstr = mail.value[0]["Email"]
                if(mailstr.isNullOrBlank()){
                    showWarning(getString(R.string.empty_email))
                    return@launch
                }
                // This must match the path built in deleteCacheFile.
                val sourcePath = app.cacheDir.path+File.separator+"customer_report.pdf"
                val sourceFile = File(sourcePath)

                if(sourceFile.exists()) {
                    val emails = arrayOf(mailstr)

                    // The authority must match the FileProvider declared for the app, or
                    // getUriForFile throws.
                    val uri = FileProvider.getUriForFile(
                        app,
                        app.packageName + ".provider",
                        File(app.cacheDir.path + File.separator + "customer_report.pdf")
                    )
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        putExtra(Intent.EXTRA_EMAIL, emails)
                        type = "application/pdf"
                        // The read grant lets the chosen mail app open the content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        putExtra(Intent.EXTRA_STREAM, uri)
                    }

                    val emailIntent = Intent.createChooser(intent, "Sending email ...")
                    command.postValue(ScreenCommand.StartIntent{ emailIntent })
                }
                else{
                    val name = getString(R.string.file_not_found)
                    showWarning(String.format(name,"Pdf"))
                }
            }
        }
    }

    /**
     * Returns true only when both dates are present and a command exists. In that case it also
     * posts Setup with the dates reformatted for display.
     */
    fun dateChanged(cal_from: String?, cal_to: String?): Boolean {
        if (cal_from == null || cal_to == null){
            showWarning(getString(R.string.DatesErrorMsg))
            return false
        }
        else {
            if (reportCommand == null){
                showWarning("Error in ReportCommand")
                return false
            }
            
            // Only the TrnDates and FPeriodStartDate params are rewritten, and only when their
            // value already carries a GreaterOrEqual or LessOrEqual marker. FPeriodStartDate only
            // ever takes the upper bound.
            // The command's params cannot change, so the command is rebuilt with the new values.
            val cmd = reportCommand!!
            val params = cmd.params.map { item ->
                var value = item.second
                if (item.first.equals("TrnDates", true)) {
                    // The GreaterOrEqual check comes first, so a value holding both markers takes
                    // the lower bound.
                    if (value.contains("GreaterOrEqual"))
                        value = "[$cal_from,GreaterOrEqual]"
                    else if (value.contains("LessOrEqual"))
                        value = "[$cal_to,LessOrEqual]"
                }
                else if (item.first.equals("FPeriodStartDate", true)) {
                    if (value.contains("LessOrEqual"))
                        value = "[$cal_to,LessOrEqual]"
                }
                item.first to value
            }
            reportCommand = ReportCommand(cmd.filePath, cmd.reportPath, cmd.title, cmd.entity, cmd.pdf, params, cmd.actions)
            // dataRow stays null when the command has no entity or the load returned nothing.
            command.postValue(ReportScreenCommand.Setup(reportCommand!!, dataRow, processDateForUser(cal_from, "-", "/"), processDateForUser(cal_to, "-", "/")))
            return true
        }
    }

    // Reverses the order of the date parts and joins them with the new delimiter
    private fun processDateForUser(date: String, delim: String, demandedDelim: String): String {
        val dateParts = date.split(delim)
        var result = ""
        // Parts are walked from last to first, and the delimiter is added after every part except
        // index 0. For example, "1-2-3" becomes "3/2/1". A string without the delimiter comes back
        // unchanged.
        dateParts.indices.reversed().forEach{
            result += dateParts[it]
            if(it > 0)
                result += demandedDelim
        }
        return result
    }

    /**
     * Month and day are zero-padded to two digits, and the year is left as given. With month 3 and
     * day 9, foldingDate gives "09-03-" followed by the year; otherwise the year comes first,
     * followed by "-03-09". The month is used as passed, with no offset added.
     */
    fun processDateString(year: Int, month: Int, day: Int, foldingDate: Boolean): String {
        var monthStr = "" + month
        var dayStr = "" + day
        if (("" + month).length == 1) {
            monthStr = "0$monthStr"
        }
        if (("" + day).length == 1) {
            dayStr = "0$dayStr"
        }
        return if (foldingDate)
            "$dayStr-$monthStr-$year"
        else year.toString() + "-" + monthStr + "-" + dayStr
    }

}
