/*
 * Base for screens backed by a view model of type T. onCreate inflates layoutId and gets the view
 * model from the application factory, using the launching intent. It then runs the subclass hooks
 * in a fixed order before wiring observers. The view model drives the screen through LiveData
 * streams for message dialogs, toasts, snackbars and ScreenCommand values. execute offers each
 * command to the subclass first and otherwise handles it here, by starting activities or intents,
 * requesting permissions or updating the progress dialog. Snackbar messages queue on a stack so
 * only one shows at a time, and lifecycle and permission callbacks are passed back to the view
 * model.
 */
package gr.dorbeno.sfa.screens.base

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.errors.ErrorsActivity
import gr.dorbeno.sfa.activities.reports.dialogs.InsightsDialog
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.commands.CommandExecutor
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener
import gr.dorbeno.sfa.ui.dialog.GenericDialog
import gr.dorbeno.sfa.ui.dialog.buildMessage
import gr.dorbeno.sfa.ui.dialog.buildProgress
import gr.dorbeno.sfa.ui.dialog.getDialogFrom
import gr.dorbeno.sfa.ui.dialog.updateProgress
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.utils.UIUtils
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.valueselectors.definitions.SelectorsGroupDefinition
import java.util.Stack

abstract class VMBaseActivity<T : BaseViewModel<*>> : BaseActivity() {
    /**
     * Topmost CoordinatorLayout under the content view, used as the snackbar anchor. It is null
     * when the layout has none, and then queued messages are shown as short toasts instead.
     */
    internal var coordinator: View? = null

    /**
     * Assigned in onCreate before any hook runs, so subclasses may use it from setUpBindings
     * onward.
     */
    lateinit var vm: T

    /**
     * Messages waiting for a snackbar, popped last-in first-out, so the newest pending message
     * shows next.
     */
    private val messageStack = Stack<String>()
    /**
     * Non-null while a snackbar is on screen; its onDismissed callback clears it.
     */
    private var currentSnackBar: Snackbar? = null

    /**
     * The message dialog now shown, kept so that a new message replaces it instead of stacking on
     * top.
     */
    private var mMessage: GenericDialog? = null

    override fun getCommandActions(): ArrayList<ContextAction>? = null

    protected abstract val layoutId: Int

    protected abstract val vmClass: Class<T>

    /**
     * Final so the order stays fixed. The content view comes first because the coordinator lookup
     * needs it, and the view model comes next because error receiving and loading indication need
     * it. Then come bindings, view setup and listeners, and observers last, so LiveData values
     * delivered on observe find the views ready.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(layoutId)

        vm = ViewModelProvider(this, SFAApplication.VMFactory.withIntent(intent)).get(vmClass)
        functionalityManager.enableErrorReceiving(vm).enableLoadingIndication(vm)

        coordinator = findTopmostCoordinatorLayout()
        // Picks up a message dialog the fragment manager restored, so it can still be dismissed
        // when the next message arrives.
        mMessage = supportFragmentManager.getDialogFrom(MESSAGE_DIALOG_ID)

        setUpBindings(savedInstanceState)
        initializeView(savedInstanceState)
        setUpListeners()

        setUpBaseObservers(vm)
        setUpObservers(vm)
    }

    private fun findTopmostCoordinatorLayout(): View? =
            (findViewById<View>(android.R.id.content) as? ViewGroup)?.let { UIUtils.findChildOfType(it, CoordinatorLayout::class.java) }

    open protected fun setUpBindings(savedInstanceState: Bundle?) {}

    open protected fun initializeView(state: Bundle?) {}

    open protected fun setUpListeners() {}

    open protected fun setUpObservers(viewModel: T) {}

    /**
     * Results from the message dialog are consumed with no action. For the progress dialog,
     * cancelling or pressing the negative button calls progressCancel. Any other id goes to the
     * superclass.
     */
    final override fun onDialogFinished(dialog: Dialog?, id: Int, which: Int, payload: Bundle?): Boolean {
        if (id == MESSAGE_DIALOG_ID) {
            return true
        } else if (id == PROGRESS_DIALOG_ID) {
            if (which == DialogFinishedListener.BUTTON_CANCELED || which == DialogInterface.BUTTON_NEGATIVE) {
                progressCancel()
            }
            return true
        }
        return super.onDialogFinished(dialog, id, which, payload)
    }

    private fun setUpBaseObservers(vm: T) {
        // Each message is a pair of text and an optional title, and null values are ignored. The
        // previous dialog is dismissed before the new one is built, so at most one is tracked.
        vm.message.observe(this, Observer {
            it?.let {
                mMessage?.dismiss()
                mMessage = buildMessage(MESSAGE_DIALOG_ID, it.first).apply { it.second?.also { setTitle(it) } }.setPaddingDp(8).build()
                mMessage?.show(this)
            }
        })

        // Toasts and snackbars from the view model are marked as already translated, so their text
        // is shown exactly as given.
        vm.toast.observe(this, Observer<String> {
            showToast(it, Toast.LENGTH_LONG, true)
        })

        vm.snackBar.observe(this, Observer<Pair<String, Boolean>> {
            showSnackBar(it.first, it.second, true)
        })

        // Every ScreenCommand the view model posts is routed to execute.
        vm.command.observe(this, VMBaseActivitySamAndroidxLifecycleObserverClosure0(::execute))
    }

    /**
     * The subclass's executeCommand runs first, and returning true there skips the handling below.
     * MultiCommand re-enters execute for each element, so each nested command is also offered to
     * the subclass. An EmailPDF with no receiver sends an empty address.
     */
    private fun execute(command: ScreenCommand) {
        if (!executeCommand(command)) {
            when (command) {
                is ScreenCommand.AskForPermission -> askForPermission(command.permission)
                is ScreenCommand.HideKeyboard -> hideKeyboard()
                is ScreenCommand.DismissDialog -> (supportFragmentManager.findFragmentByTag(command.tag) as? DialogFragment)?.dismiss()
                is ScreenCommand.StartActivity<*> -> startActivity(command.clazz, command.extras)
                is ScreenCommand.StartIntent -> startIntent(command.intent)
                is ScreenCommand.StartCommand -> startCommand(command.cmd, command.params, command.exception, command.data, command.noHistory)
                is ScreenCommand.FocusSearch -> focusSearchView()
                is ScreenCommand.ExecuteAction -> executeAction(command.action, command.data)
                is ScreenCommand.EmailPDF -> sendPDF(command.uri, command.receiver ?: "", command.subject)
                is ScreenCommand.ShowProgress -> updateProgress(command.text, command.percent, command.cancellable)
                is ScreenCommand.MultiCommand -> command.commands.forEach { execute(it) }
                is ScreenCommand.Finish -> finish()
                is ScreenCommand.ShowInsights -> InsightsDialog.show(this, command.title, command.key, command.entity, command.types)
                is ScreenCommand.MakeCall -> makeCall(command.phone)
                is ScreenCommand.NavigateTo -> navigateTo(command.uri)
                is ScreenCommand.SendMail -> sendEmail(command.email)
                is ScreenCommand.OpenSite -> openSite(command.url)
            }
        }
    }

    /**
     * Builds an ACTION_SEND message with the PDF as the stream extra and opens it through a
     * chooser. FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the uri, and NO_HISTORY
     * keeps the chooser off the back stack.
     */
    private fun sendPDF(uri: Uri?, receiver: String, subject: String?) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            this.type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(receiver))
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, "")
        }
        Intent(Intent.createChooser(intent, "Send email...")).apply {
            this.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            startActivity(this)
        }
    }

    /**
     * makeCall, navigateTo, sendEmail and openSite share one pattern: they start a uri intent. Any
     * failure, such as no app handling the intent, is reported to the view model and shown as a
     * snackbar whose text goes through getString.
     */
    private fun makeCall(phone: String) {
        try {
            val intent = Intent(Intent.ACTION_DIAL)
            val uri = Uri.parse("tel:$phone")
            intent.data = uri
            startActivity(intent)
        } catch (e: Exception) {
            vm.reportError(e, true)
            showSnackBar(getString("Υπήρξε πρόβλημα κατά την ολοκλήρωση της εντολής"))
        }
    }

    private fun navigateTo(uri: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = Uri.parse(uri)
            intent.data = uri
            startActivity(intent)
        } catch (e: Exception) {
            vm.reportError(e, true)
            showSnackBar(getString("Υπήρξε πρόβλημα κατά την ολοκλήρωση της εντολής"))
        }
    }


    private fun sendEmail(email: String) {
        try {
            val intent = Intent(Intent.ACTION_SENDTO)
            val uri = Uri.parse("mailto:$email")
            intent.data = uri
            startActivity(intent)
        } catch (e: Exception) {
            vm.reportError(e, true)
            showSnackBar(getString("Υπήρξε πρόβλημα κατά την ολοκλήρωση της εντολής"))
        }
    }

    private fun openSite(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = Uri.parse(url)
            intent.data = uri
            startActivity(intent)
        } catch (e: Exception) {
            vm.reportError(e, true)
            showSnackBar(getString("Υπήρξε πρόβλημα κατά την ολοκλήρωση της εντολής"))
        }
    }

    /**
     * The view model is told after the superclass pause has run.
     */
    override fun onPause() {
        super.onPause()
        vm.activityPaused()
    }

    /**
     * activityResumed runs before super.onResume, so the view model sees the resume before the
     * base class's resume logic.
     */
    override fun onResume() {
        vm.activityResumed()
        super.onResume()
    }

    /**
     * Clears the loading indicator once resume handling finishes.
     */
    override fun resumeFinished() {
        vm.setLoading(false, true)
    }

    /**
     * A permission already held is reported at once, with no system prompt. Otherwise the result
     * arrives in onRequestPermissionsResult.
     */
    private fun askForPermission(permission: String) {
        if (SFAApplication.hasPermission(permission)) {
            vm.gotPermission(permission)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(permission), PERMISSION_REQUEST_CODE)
        }
    }

    /**
     * Only granted entries are reported, matched to permissions by index, and denied ones produce
     * no callback to the view model. Other request codes are left to the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSION_REQUEST_CODE) {
            grantResults.indices
                    .filter { grantResults[it] == PackageManager.PERMISSION_GRANTED }
                    .forEach { vm.gotPermission(permissions[it]) }
        }
    }

    /**
     * Public entry point; the text is treated as untranslated.
     */
    fun showSnackBar(message: String?, isError: Boolean = false) = showSnackBar(message, isError, false)

    // When translated is false the message is passed through getString before being queued
    private fun showSnackBar(message: String?, isError: Boolean = false, translated: Boolean) {

        // Runs on the UI thread, so the stack and currentSnackBar are only touched there. A null
        // message returns before anything is queued.
        runOnUiThread {
            messageStack.push(if (translated) message ?: return@runOnUiThread else getString(message
                    ?: return@runOnUiThread))
            // With no snackbar showing, the message is shown at once. With no coordinator, every
            // message is shown at once, because showNextSnackBar then falls back to a toast.
            if (currentSnackBar == null || coordinator == null) {
                showNextSnackBar(isError)
            }
        }
    }

    /**
     * Pops one message and shows it. When that snackbar is dismissed, the callback clears
     * currentSnackBar and calls this again, draining the stack one snackbar at a time. An empty
     * stack ends the chain.
     */
    private fun showNextSnackBar(isError: Boolean) {
        if (messageStack.empty()) {
            return
        }

        val nextMessage = messageStack.pop()

        coordinator?.let {
            currentSnackBar = Snackbar.make(it, nextMessage, Snackbar.LENGTH_LONG).apply {
                // Allows up to four lines, so longer text wraps instead of being cut at the
                // default height.
                view.findViewById<TextView>(R.id.snackbar_text)?.maxLines = 4
                // Error snackbars get an action that opens ErrorsActivity; the rest get an action
                // built from this snackbar.
                if (isError) {
                    setAction(getString("Εμφάνιση")) {
                        val intent = Intent(this@VMBaseActivity, ErrorsActivity::class.java)
                        startActivity(intent)
                    }
                } else {
                    setAction(getString("Κλείσιμο"), VMBaseActivityShowNextSnackBarClosure1x1x2(this))
                }
                // Replaces LENGTH_LONG, with snackBarDuration taken in seconds: for example 5
                // gives 5000 ms.
                duration = vm.snackBarDuration * 1000   //ms
                addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        currentSnackBar = null
                        showNextSnackBar(isError)
                    }

                })
            }

            currentSnackBar?.show()
        } ?: Toast.makeText(this, nextMessage, Toast.LENGTH_SHORT).show()
    }

    /**
     * Does nothing when no view has focus, and tryIgnored swallows any exception.
     */
    open protected fun hideKeyboard() = tryIgnored {
        currentFocus?.windowToken?.let {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(it, 0)
        }
    }

    /**
     * Every extra is put as a String value. When noHistory is set, the intent flags are replaced
     * with FLAG_ACTIVITY_NO_HISTORY alone.
     */
    private fun <T : AppCompatActivity> startActivity(clazz: Class<T>, extras: Map<String, String>, noHistory: Boolean = false) {
        val intent = Intent(this, clazz)
        if (noHistory) {
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        }
        if (extras.isNotEmpty()) {
            extras.entries.forEach {
                intent.putExtra(it.key, it.value)
            }
        }
        startActivity(intent)
    }

    /**
     * The intent is built with this activity as its context. A failed start is reported to the
     * view model with no message to the user.
     */
    private fun startIntent(intentCreator: (Context) -> Intent, noHistory: Boolean = false) {
        val intent = intentCreator(this)
        if (noHistory) {
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        }
        try {
            startActivity(intent)
        } catch (e: Throwable) {
            vm.reportError(e)
        }
    }

    /**
     * The params are copied into a new ArrayList for CommandExecutor.
     */
    private fun startCommand(cmd: String, params: List<PassedParamForCommand>, exception: SelectorsGroupDefinition?, data: CursorRow?, noHistory: Boolean) =
            CommandExecutor.executeCommand(this, cmd, ArrayList(params), data, exception, noHistory)

    open protected fun executeCommand(command: ScreenCommand): Boolean = false

    open fun executeCustomViewCommand(command: CustomViewCommandDefinition, data: CursorRow?) {}

    protected fun executeAction(action: ContextAction, data: CursorRow?) = CommandExecutor.executeCommand(this, action, data)

    /**
     * A percent that is null or below -1 dismisses the dialog, and -1 or above shows it. The first
     * call only builds the dialog with text and cancellable, without applying the percent. Later
     * calls update it against a maximum of 100, so a percent of 40 shows 40 of 100.
     */
    private fun updateProgress(text: String?, percent: Int?, cancellable: Boolean) {
        supportFragmentManager.getDialogFrom(PROGRESS_DIALOG_ID).let { dlg ->
            if (percent == null || percent < -1) {
                dlg?.dismiss()
            } else {
                if (dlg == null) {
                    buildProgress(PROGRESS_DIALOG_ID, cancellable, text, false).show(supportFragmentManager)
                } else {
                    dlg.updateProgress(text, percent, 100)
                }
            }
        }
    }

    /**
     * Hook called when the user cancels the progress dialog or presses its negative button.
     */
    open protected fun progressCancel() {}

    protected fun hideProgress() {
        supportFragmentManager.getDialogFrom(PROGRESS_DIALOG_ID)?.dismiss()
    }

    /**
     * Prefers a showEdit action flagged autoShow, else takes the first showEdit action, matching
     * the command type case-insensitively. Focus then goes to that action's SearchView. Nothing
     * happens when there is no such action or no SearchView.
     */
    private fun focusSearchView() {
        (menuItemActions?.find { it.action.commandType.equals("showEdit", true) && it.action.autoShow }
                ?: menuItemActions?.find { it.action.commandType.equals("showEdit", true) })?.let {
            (it.menuItem.actionView as? SearchView)?.requestFocus()
        }
    }

    /**
     * These ids tell this class's dialogs and permission requests apart from others in
     * onDialogFinished, getDialogFrom and onRequestPermissionsResult.
     */
    companion object {
        private const val PROGRESS_DIALOG_ID: Int = 9817192
        private const val MESSAGE_DIALOG_ID = 23902
        private const val PERMISSION_REQUEST_CODE = 19298
    }
}
