/*
 * Loads error records page by page into one growing list published through errors, and offers
 * maintenance actions on the error store. init, loadNext and refresh all go through loadErrors,
 * sharing errorList, lastPageLoaded and finishedLoading. An empty page sets finishedLoading, which
 * blocks further loads until refresh clears it. Other actions report back through command and
 * setLoading from CoreViewModel.
 */
package gr.dorbeno.sfa.activities.errors.viewmodels

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.errors.commands.ErrorScreenCommand
import gr.dorbeno.sfa.activities.errors.models.ErrorHeader
import gr.dorbeno.sfa.activities.errors.models.toUi
import gr.dorbeno.sfa.data.repos.ErrorsRepository
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.utils.log.LogCat
import kotlinx.coroutines.launch

class ErrorsListViewModel(application: Application, repo: ErrorsRepository, runInit: Boolean = false) :
    CoreViewModel<ErrorsRepository>(application, repo, runInit) {

    /**
     * Press count and time of the last press, used only by manageClearExceptions.
     */
    private var _deleteCounter = 0
    private var _lastDeleteTime: Long = 0

    /**
     * This same mutable instance is posted on every change, so observers always receive the same
     * reference.
     */
    private val errorList = mutableListOf<ErrorHeader>()

    private val _errors = MutableLiveData<List<ErrorHeader>>()
    val errors: LiveData<List<ErrorHeader>> = _errors

    var finishedLoading = false

    /**
     * Index of the last page that returned rows; loadNext asks for the page after it.
     */
    var lastPageLoaded = 0

    init {
        loadErrors(0)
    }

    fun loadNext() {
        loadErrors(lastPageLoaded +1)
    }
    fun refresh() {
        finishedLoading = false
        errorList.clear()
        loadErrors(0)
    }

    fun loadErrors(page: Int) {
        // Once an empty page has been seen, calls return here until refresh resets the flag.
        if (finishedLoading) return
        viewModelScope.launch {
            setLoading(true)
            try {
                // The offset is page times PAGE_SIZE, so page 2 asks for 15 rows starting at row
                // 30.
                val lst = repo.loadErrorList(page *PAGE_SIZE, PAGE_SIZE).getOrThrow
                if (lst.isNotEmpty()) {
                    errorList.addAll(lst.map {it.toUi(app.applicationContext)})
                    _errors.postValue(errorList)
                    lastPageLoaded = page
                } else
                    finishedLoading = true

            } catch (e: Exception)  {
                // finishedLoading is left unchanged on failure, so the same page can be requested
                // again.
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    // The errors database is cleared only after repeated presses, each within a second of the previous one
    fun manageClearExceptions() {

        val now = repo.currentTime
        // A gap of more than 1000 repo.currentTime units since the last press restarts the count.
        if (now - _lastDeleteTime > 1000) {
            _deleteCounter = 0
            _lastDeleteTime = now
        }
        // Presses one to seven raise the counter to 1..7 and report 7..1 presses remaining; an
        // eighth press within the window skips this block and clears the store.
        if (_deleteCounter < 7) {
            _deleteCounter++
            _lastDeleteTime = now
            val remaining = 8 - _deleteCounter
            val message = getString("Πιέστε άλλες $remaining φορές για εκκαθάριση της βάσης σφαλμάτων")
            command.value = ErrorScreenCommand.ShowMessage(message)
            return
        }
        // The counter is reset before the clear starts, so a further press begins a new sequence.
        _deleteCounter = 0
        viewModelScope.launch {
            setLoading(true)
            try {
                repo.clearExceptions().getOrThrow
                // Setting the flag stops loadErrors from refilling the emptied list until refresh
                // is called.
                finishedLoading = true
                errorList.clear()
                _errors.postValue(errorList)
                lastPageLoaded = 0
                command.postValue( ErrorScreenCommand.ShowMessage("Cleared errors database") )
            } catch (t: Throwable) {
                reportError(t)
            } finally {
                setLoading(false)
            }
        }
    }
    fun saveDB() {
        viewModelScope.launch {

            val completedSaves = mutableListOf<String>()
            val failedSaves = mutableListOf<String>()

            val dbNames = listOf("test.db", "errors.db")

            // Each database is saved on its own, so a failed save does not stop the next one.
            for (dbName in dbNames) {
                val result = repo.saveDB(dbName)
                if (result.hasError) {
                    failedSaves.add(dbName)
                } else {
                    completedSaves.add(dbName)
                }
            }

            var successMessage = completedSaves.joinToString(", ")+ if (completedSaves.isNotEmpty()) " save procedure has succeeded" else ""
            val failMessage = failedSaves.joinToString(", ")  + if (failedSaves.isNotEmpty()) " save procedure has failed" else ""

            // If test.db succeeds and errors.db fails, the message reads "test.db save procedure
            // has succeeded, but errors.db save procedure has failed".
            successMessage = when {
                failMessage.isNotBlank() && successMessage.isNotBlank() -> "$successMessage, but $failMessage"
                failMessage.isNotBlank() -> failMessage
                else -> successMessage
            }
            LogCat.log { "FinalMessage: $successMessage"}
            command.value = ErrorScreenCommand.ShowMessage(successMessage)
        }
    }
    fun sendDBFile() {
        val dbName = "test.db"
        setLoading(true, true)
        viewModelScope.launch {
            try {
                val fileUri: Uri = repo.createDBFileUri(dbName).getOrThrow
                // The stream extra carries the file URI; the subject is the database name.
                val extras = mapOf(Intent.EXTRA_SUBJECT to dbName, Intent.EXTRA_STREAM to fileUri)
                // The read and write grant flags let the receiving app open the content URI.
                command.postValue(
                    ScreenCommand.StartIntentWith(
                        Intent.ACTION_SEND,
                        "application/octet-stream",
                        extras,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                        true,
                        "Send Errors-Database"
                    )
                )

            } catch(t: Throwable) {
                // A failure with a null message is not shown to the user.
                t.message?.let { displayError(it) }
            } finally {
                setLoading(false)
            }
        }
    }

    companion object {
        private const val PAGE_SIZE = 15
    }
}
