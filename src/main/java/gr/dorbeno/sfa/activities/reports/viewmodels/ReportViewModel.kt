/*
 * Turns a report command carried by an Intent into rendered report pages. Setup loads the
 * command's entity row and title, then loadReport builds a JSON filter payload, resolves it
 * against that row and fetches report info, and loadPage renders one page as a PDF page or as
 * wrapped HTML. The stored command, data row, base title and report info are shared by paging,
 * date search and sending, so these only work after setup has stored them. Failures are logged and
 * posted as error content through displayError.
 */
package gr.dorbeno.sfa.activities.reports.viewmodels

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.reports.commands.ReportScreenCommand
import gr.dorbeno.sfa.activities.reports.model.ReportContent
import gr.dorbeno.sfa.activities.reports.model.ReportData
import gr.dorbeno.sfa.activities.reports.model.ReportPageInfo
import gr.dorbeno.sfa.commands.appcommands.reports.ReportCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.ReportRepository
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.utils.Mediator3
import gr.dorbeno.sfa.utils.date.toString
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ReportViewModel(application: Application, repo: ReportRepository, intent: Intent?, runInit: Boolean = true) : CoreViewModel<ReportRepository>(application, repo, runInit) {

  companion object {
    /**
     * The same file name is used when loading PDF pages and when sending the report.
     */
    private const val PDF_FILE_NAME = "report.pdf"
  }

  private var baseTitle: String? = null
  private var reportCommand: ReportCommand? = null
  /**
   * Entity fields merged with the command's resolved parameters; used to resolve the title and the
   * filter placeholders.
   */
  private var dataRow: Map<String, String>? = null
  private val _actions = MutableLiveData<List<ContextAction>>()
  private val _title = MutableLiveData<String>("")
  /**
   * Set by loadReport; loadPage and sendReport read it to find the report URI and its page sizes.
   */
  private var _info = MutableLiveData<ReportData>(null)
  /**
   * 1-based index of the shown page, null until a page has loaded.
   */
  private val _current = MutableLiveData<Int>(null)
  private val _content = MutableLiveData<ReportContent>()
  val actions: LiveData<List<ContextAction>> = _actions
  /**
   * Combines title, current index and report info into one page state; nextPage and previousPage
   * read the current page from it.
   */
  val page: LiveData<ReportPageInfo> = Mediator3(_title, _current, _info, ReportViewModelPageClosure)
  val content: LiveData<ReportContent> = _content

  init {
    setUpReport(intent)
  }

  private fun setUpReport(intent: Intent?) {
    // Runs off the main thread, which is why every LiveData update here uses postValue.
    viewModelScope.launch(Dispatchers.Default) {
      setLoading(true)
      try {
        if (intent == null || intent.hasExtra("ReportActivity_COMMAND").not()) {
          throw Throwable(getString("Μη έγκυρη ρύθμιση, δεν δόθηκε εντολή αναφοράς"))
        }
        val command = intent.getParcelableExtra<ReportCommand>("ReportActivity_COMMAND")
        reportCommand = command
        val entity = command?.entity
        // Entity values take precedence: if the entity has customer=C1 and a parameter customer
        // resolves to C2, C1 stays, while a resolved parameter the entity lacks is added.
        dataRow = if (command != null && entity != null) {
          repo.loadEntity(entity, command.commandParams.mapNotNull { p -> p.getResolvedValue()?.let { p.name to it } }.toMap()).getOrThrow
                  ?.toMutableMap()
                  ?.also { map ->
                    command.commandParams.forEach {
                      if (!map.containsKey(it.name)) {
                        it.getResolvedValue()?.let { v -> map[it.name] = v }
                      }
                    }
                  }
        } else null
        // getOrNull means a failed title resolution leaves a null title instead of aborting setup.
        baseTitle = repo.resolve(reportCommand?.title, dataRow).getOrNull()
        _title.postValue(baseTitle)
        _actions.postValue(command?.actions)
        val reportPath = command?.reportPath
        // Title and actions are posted before this check, so they still appear when the report
        // path is missing.
        if (command == null || reportPath == null) {
          throw Throwable(getString("Μη έγκυρη εντολή αναφοράς, πρέπει να οριστεί το όνομα αναφοράς"))
        }
        loadReport(reportPath, command.pdf, command.params)
      } catch (e: Throwable) {
        displayError(e)
      } finally {
        setLoading(false)
      }
    }
  }

  /**
   * Dates are epoch milliseconds; any value of 0 or below means that bound is not set.
   */
  internal suspend fun loadReport(reportPath: String, pdf: Boolean, reportParams: List<Pair<String, String>>, dateFrom: Long = -1, dateTo: Long = -1) {

    val from = if (dateFrom > 0) Date(dateFrom).toString("yyyy-MM-dd") else null
    val to = if (dateTo > 0) Date(dateTo).toString("yyyy-MM-dd") else null
    val filters = JSONObject()
    val arr = JSONArray()
    reportParams.forEach {
      // Each parameter gets at most one substitution, and fromDate is tried first, so a value
      // holding both placeholders only has fromDate replaced.
      val value = when {
        it.second.contains("{{fromDate}}", true) && from != null -> {
          it.second.replace("{{fromDate}}", from)
        }
        to != null && it.second.contains("{{toDate}}", true) -> {
          it.second.replace("{{toDate}}", to)
        }
        else -> it.second
      }
      // Each parameter becomes its own one-key object, giving {"filters":[{"name":"value"},...]}.
      arr.put(JSONObject().put(it.first, value))
    }
    filters.put("filters", arr)
    val preResolved = filters.toString()
    val resolved = repo.resolveEverything(preResolved, dataRow).getOrThrow
    if (resolved == null) {
      // The cause carries the unresolved payload and the data row for logging.
      throw MessageThrowable("Δεν μπόρεσαν να βρεθούν οι παράμετροι για %s", reportPath, cause = Throwable("resolved = $preResolved , data = ${dataRow?.entries?.map { "${it.key}:${it.value}" }?.joinToString(" , ")}"))
    }
    val pdfInfo = repo.getReportInfo(reportPath, pdf, resolved).getOrThrow
    if (pdfInfo.documentId.isBlank() || pdfInfo.uri.isBlank()) {
      throw Throwable(getString("Λήφθηκαν λάθος πληροφορίες αναφοράς"), Throwable("DocumentId ${pdfInfo.documentId} uri ${pdfInfo.uri}"))
    }
    _info.postValue(pdfInfo)
    // Both dates give " from - to", only an end date gives " - to", and only a start date adds
    // nothing.
    _title.postValue(baseTitle + if (from != null && to != null) " $from - $to" else if (to != null) " - $to" else "")
    // force=true so a new report or date range is fetched again rather than reused.
    loadPage(pdfInfo, 1, true)
  }

  @Suppress("SpellCheckingInspection")
  internal suspend fun loadPage(info: ReportData?, index: Int, force: Boolean = false) {
    if (info == null) throw Throwable(getString("Υπήρξε πρόβλημα κατά τη φόρτωση των πληροφοριών αναφοράς"))
    // The index is 1-based: PDF pages are fetched with index-1, and HTML uses the width of
    // pages[index-1] plus 1 as the viewport width.
    val pageContent = when (info.pdf) {
      true -> {
        val file = repo.downloadReport(info.uri, PDF_FILE_NAME, force).getOrThrow
        ReportContent.Pdf(repo.loadPdfPage(file, index - 1).getOrThrow)
      }
      false -> {
        val html = repo.getReportPage(info.uri, index).getOrThrow
        val pageHtml = html.pageContents.firstOrNull()?.content
                ?: throw MessageThrowable("Δεν μπόρεσε να φορτωθεί το περιεχόμενο της σελίδας %s", index.toString())
        val htmlContent = """<html>
<head>
<meta name="viewport" content="width=${info.pages[index-1].width.toInt() + 1}"></head>
<body style="padding-bottom:64px">
${pageHtml}</body>
</html>"""
        ReportContent.Html(htmlContent)
      }
    }
    // Posted only after the content is built, so a failed load keeps the previous page index.
    _current.postValue(index)
    _content.postValue(pageContent)
  }

  internal suspend fun displayError(error: Throwable) {
    repo.logError(error)
    showWarning(error.message, true)
    // Only the first line of the cause message is shown
    val contentHtml = """<html><body style="position:relative"><p style="color:red;transform: translate(-50%, -50%);position: absolute;top: 50%;left: 50%;justify-content:center">${error.message}<br>${error.cause?.message?.substring(0 until (error.cause?.message?.indexOf('\n') ?: -1).coerceAtLeast(0))}</p></body></html>"""
    _content.postValue(ReportContent.Error(contentHtml))
  }

  override fun newRemoteMessage(title: String, body: String?) {
    showWarning("$title\n$body")
  }

  fun nextPage() {
    // Does nothing until a page has been loaded.
    page.value?.page?.let {
      viewModelScope.launch {
        setLoading(true)
        try {
          loadPage(_info.value, it + 1)
        } catch (e: Throwable) {
          displayError(e)
        } finally {
          setLoading(false)
        }
      }
    }
  }

  fun previousPage() {
    page.value?.page?.let {
      val newPage = it - 1
      // Requests below page 1 are ignored.
      if (newPage < 1)
        return
      viewModelScope.launch {
        try {
          loadPage(_info.value, newPage)
        } catch (e: Throwable) {
          displayError(e)
        } finally {
          setLoading(false)
        }
      }
    }
  }

  fun searchByDate(start: Long, end: Long) {
    // An end date without a start date is rejected, while a start date alone is accepted.
    if (start <= 0L && end > 0L) {
      showWarning("Οι ημ/νίες δεν έχουν εισαχθεί σωστά")
      return
    }
    setLoading(true, true)
    viewModelScope.launch {
      try {
        val reportPath = reportCommand?.reportPath ?: throw Throwable(getString("Μη έγκυρη εντολή αναφοράς, πρέπει να οριστεί το όνομα αναφοράς"))
        val params = reportCommand?.params ?: throw Throwable(getString("Μη έγκυρη εντολή αναφοράς, πρέπει να οριστεί το όνομα αναφοράς"))
        // Falls back to HTML rendering when the command has no pdf flag.
        val pdf = reportCommand?.pdf == true
        loadReport(reportPath, pdf, params, start, end)
      } catch (e: Throwable) {
        displayError(e)
      } finally {
        setLoading(false)
      }
    }
  }

  fun sendReport(action: ContextAction) {
    setLoading(true, true)
    viewModelScope.launch {
      try {
        // The customer is found by a case-insensitive parameter name and may be null.
        val customer = action.params?.find { it.name.equals("customer", ignoreCase = true) }?.value
        val customerEmail = repo.getCustomerEmail(customer).getOrThrow("Υπήρξε πρόβλημα κατά τη φόρτωση του email του πελάτη")
        val addresses = customerEmail?.let { arrayOf(customerEmail) }
        val uri = _info.value?.uri ?: throw Throwable(getString("Υπήρξε πρόβλημα κατά τη φόρτωση των πληροφοριών αναφοράς"))
        // Downloaded again with force=true so the attached file matches the current report info.
        val file = repo.downloadReport(uri, PDF_FILE_NAME, true).getOrThrow("Υπήρξε πρόβλημα κατά τη μεταφόρτωση της αναφοράς")
        if (!file.exists()) {
          throw Throwable(getString("Υπήρξε πρόβλημα κατά την εύρεση της αναφοράς"))
        }
        // Without a customer email the recipient is an empty string; only the first address goes
        // into the intent.
        val recipients = addresses ?: arrayOf("")
        // The authority must match a FileProvider declared in the app manifest, or getUriForFile
        // throws.
        val fileUri = FileProvider.getUriForFile(app, "${app.packageName}.provider", file)
        val emailIntent = Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(recipients[0]))
                .setType("application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_STREAM, fileUri)
        val chooser = Intent.createChooser(emailIntent, "Sending email ...")
        // The screen receives the chooser as a command and starts it.
        command.postValue(ScreenCommand.StartIntent(intent = ReportViewModelSendReportClosure1x1(chooser)))
      } catch (e: Throwable) {
        // reportError is used here instead of displayError, so the shown report content stays in
        // place.
        reportError(e)
      } finally {
        setLoading(false)
      }
    }
  }

  fun backPressed() {
    // Leaving the screen is delegated to the screen through a command.
    command.postValue(ReportScreenCommand.Finish)
  }
}
