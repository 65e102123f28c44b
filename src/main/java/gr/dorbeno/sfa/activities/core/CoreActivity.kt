/*
 * Serves as the base for the app's screens: it pairs each activity with a view model of type T and
 * turns that view model's LiveData streams into UI effects such as message dialogs, queued
 * snackbars, toasts and screen commands. onCreate fixes the setup order (theme, layout, view
 * model, coordinator lookup, message dialog lookup, then the subclass hooks), so every hook can
 * rely on vm already existing. Commands from the view model go to executeCommand first, so a
 * subclass can claim them, and fall back to the built-in dispatch in execute. Toolbar entries come
 * from the ContextAction list given to setMenuActions, and sub-actions open as a popup anchored to
 * the tapped item.
 */
package gr.dorbeno.sfa.activities.core

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.activities.reports.dialogs.InsightsDialog
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.commands.CommandExecutor
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener
import gr.dorbeno.sfa.ui.dialog.GenericDialog
import gr.dorbeno.sfa.ui.dialog.buildMessage
import gr.dorbeno.sfa.ui.dialog.getDialogFrom
import gr.dorbeno.sfa.ui.utils.IconUtils
import gr.dorbeno.sfa.utils.UIUtils
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.put
import gr.dorbeno.sfa.utils.tryIgnored
import gr.dorbeno.sfa.utils.withIn
import gr.dorbeno.sfa.utils.valueselectors.definitions.SelectorsGroupDefinition
import java.util.Stack

/**
 * Subclasses supply layout and vmClass and override the open hooks; dialog callbacks arrive
 * through onDialogFinished and are filtered before they reach dialogFinished.
 */
abstract class CoreActivity<T : CoreViewModel<*>> : AppCompatActivity(), DialogFinishedListener {
    private var coordinator: View? = null
    private var currentSnackBar: Snackbar? = null
    protected open val hideToolbar = false
    private var message: GenericDialog? = null
    private var toast: Toast? = null
    lateinit var vm: T
    /**
     * Holds the theme applied in onCreate and starts at -1, so onResume can tell whether the
     * application theme changed while this screen was in the background.
     */
    private var currentTheme = -1

    private val _menuActions = mutableListOf<ContextAction>()
    /**
     * A read-only view of the same list, so subclasses see every update made by setMenuActions but
     * cannot change the list themselves.
     */
    protected val menuActions: List<ContextAction> = _menuActions
    /**
     * Pending snackbar texts; because it is a Stack, the most recently queued text is shown first.
     */
    private val messageStack = Stack<String>()

    protected abstract val layout: Int

    protected abstract val vmClass: Class<T>

    protected val translator: Translator by lazy(CoreActivityTranslatorClosure2)

    final override fun onCreate(savedInstanceState: Bundle?) {
        currentTheme = SFAApplication.currentTheme
        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // would not pick it up.
        setTheme(currentTheme)

        super.onCreate(savedInstanceState)
        try {
            // A failure to inflate goes to inflationError, which rethrows by default; a subclass
            // that overrides it and returns lets the rest of onCreate run without a layout.
            setContentView(layout)
        } catch (t: Throwable) {
            inflationError(t)
        }

        // The factory receives the launching intent, so the view model can read the screen's
        // extras; ViewModelProvider returns the same instance after a configuration change.
        vm = ViewModelProvider(this, SFAApplication.VMFactory.withIntent(intent)).get(vmClass)
        coordinator = findTopmostCoordinatorLayout()
        with(supportFragmentManager) {
            // Picks up any dialog already registered under MESSAGE_DIALOG_ID, so that showMessage
            // can dismiss it before showing a new one.
            message = getDialogFrom(MESSAGE_DIALOG_ID)
        }

        initializeBaseView()
        initializeView(savedInstanceState)

        setUpListeners()
        // Base observers are registered before the subclass's observers, so the shared message,
        // snackbar, toast and command handling is always in place.
        setUpBaseObservers(vm)
        setUpObservers(vm)
    }

    protected open fun initializeView(state: Bundle?) {
    }

    protected open fun setUpListeners() {
    }

    protected open fun setUpObservers(viewModel: T) {
    }

    final override fun onDialogFinished(dialog: Dialog?, id: Int, which: Int, payload: Bundle?): Boolean {
        // Callbacks from the shared message dialog are consumed here, so subclasses never see that
        // id in dialogFinished.
        if (id == MESSAGE_DIALOG_ID) return true
        return dialogFinished(dialog, id, which, payload)
    }

    protected open fun dialogFinished(dialog: Dialog?, id: Int, which: Int, payload: Bundle?): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        SFA.Activity = this // the commands that open dialogs look up the screen in front
        // recreate runs onCreate again, and onCreate applies the new theme.
        if (currentTheme != SFAApplication.currentTheme) {
            recreate()
        }
        (application as? SFAApplication)?.analytics?.logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            bundleOf(FirebaseAnalytics.Param.SCREEN_NAME to "Screen-$title")
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for this class's own request code are handled. Each granted permission is
        // reported on its own and denied ones are dropped; for example, results [GRANTED, DENIED]
        // lead to exactly one gotPermission call, for the first permission.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            grantResults.forEachIndexed { index, res ->
                if (res == PackageManager.PERMISSION_GRANTED) {
                    vm.gotPermission(permissions[index])
                }
            }
        }
    }

    protected fun setMenuActions(actions: List<ContextAction>?) {
        // A null list leaves the current actions in place, while an empty list clears them;
        // invalidateOptionsMenu makes onCreateOptionsMenu rebuild the toolbar.
        if (actions == null) return
        _menuActions.clear()
        _menuActions += actions
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Actions whose commandType is footer, fab or context, in any letter case, are left out of
        // the toolbar menu.
        val actions = menuActions.filterNot { it.commandType.withIn(arrayOf("footer", "fab", "context"), ignoreCase = true) }
        // Returning false means no options menu is shown at all.
        if (actions.isEmpty()) return false
        actions.forEach {
            // The item id is the action id, so a selection can be traced back to its
            // ContextAction.
            val item = menu.add(Menu.NONE, it.id, Menu.NONE, it.title)
            // Only actions with a resolvable icon are tinted and forced onto the toolbar; the rest
            // keep the MenuItem default and go to the overflow menu.
            IconUtils.getIconFromName(this, it.icon)?.let { icon ->
                DrawableCompat.setTint(icon, getAttrColor(R.attr.colorOnPrimary))
                item.icon = icon
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        return true
    }

    /**
     * The subclass gets the first chance through executeMenuItem. After that, the home button acts
     * as back and an action with sub-actions opens a popup.
     */
    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (executeMenuItem(item)) return true
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
            return true
        }

        if (showSubMenu(item.itemId)) return true
        return executeMenuItem(item)
    }

    /**
     * Returns false when no action has this id, when the action has no visible sub-actions, or
     * when no view with the item id is found; in all three cases nothing is shown. Clicks on the
     * popup go to executeMenuItem.
     */
    private fun showSubMenu(itemId: Int): Boolean {
        menuActions.firstOrNull {
            it.id == itemId
        }?.visibleSubActions?.let { actions ->
            if (actions.isEmpty()) return false
            findViewById<View?>(itemId)?.let { view ->
                PopupMenu(this, view).apply {
                    actions.forEach { action ->
                        menu.add(Menu.NONE, action.id, Menu.NONE, action.title)
                    }
                    setOnMenuItemClickListener { item ->
                        executeMenuItem(item)
                    }
                    show()
                }
                return true
            }
        }
        return false
    }

    /**
     * Returning false means the subclass did not handle the item.
     */
    protected open fun executeMenuItem(item: MenuItem): Boolean {
        return false
    }

    protected open fun inflationError(t: Throwable) {
        throw t
    }

    private fun initializeBaseView() {
        // When the toolbar is shown, the up arrow is enabled, and its taps reach
        // onOptionsItemSelected as android.R.id.home.
        if (hideToolbar) {
            supportActionBar?.hide()
        } else {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
    }

    private fun setUpBaseObservers(vm: T) {
        // A message carries the text first and an optional title second.
        vm.message.observe(::showMessage)
        // The pair's second value is the error flag, and texts from the view model are shown as
        // given, without going through the translator.
        vm.snackBar.observe {
            showSnackBar(it.first, it.second, translated = true)
        }
        vm.toast.observe {
            showToast(it, true)
        }
        vm.command.observe(::execute)
    }

    /**
     * Null values are ignored, and the previous dialog is dismissed first, so at most one message
     * dialog is held in the message field.
     */
    private fun showMessage(text: Pair<String, String?>?) {
        if (text == null) return
        message?.dismiss()
        // Building the dialog with MESSAGE_DIALOG_ID means its finish callback is swallowed by
        // onDialogFinished.
        message = buildMessage(MESSAGE_DIALOG_ID, text.first).apply {
            text.second?.let {
                setTitle(it)
            }
        }.setPaddingDp(8).build()
        message?.show(this)
    }

    /**
     * Return true to claim a command and skip the built-in handling in execute.
     */
    protected open fun executeCommand(cmd: ScreenCommand): Boolean {
        return false
    }

    @Suppress("TooGenericExceptionCaught")
    internal open fun hideKeyboard() {
        tryIgnored {
            // Nothing happens when no view has focus or the focused view is not attached to a
            // window, which leaves the token null.
            currentFocus?.let {
                val token = it.windowToken
                if (token != null) {
                    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    inputMethodManager?.hideSoftInputFromWindow(token, 0)
                }
            }
        }
    }

    private fun execute(command: ScreenCommand?) {
        // Command types not handled below are ignored without any message.
        command ?: return
        if (executeCommand(command)) return
        if (command is ScreenCommand.AskForPermission) {
            askForPermission(command.permission)
        } else if (command is ScreenCommand.HideKeyboard) {
            hideKeyboard()
        } else if (command is ScreenCommand.DismissDialog) {
            (supportFragmentManager.findFragmentByTag(command.tag) as? DialogFragment)?.dismiss()
        } else if (command is ScreenCommand.StartActivity<*>) {
            startActivity(command.clazz, command.extras)
        } else if (command is ScreenCommand.StartIntent) {
            startIntent(command.intent, command.withChooser)
        } else if (command is ScreenCommand.StartIntentWith) {
            startIntent(
                command.action,
                command.type,
                command.extras,
                command.flags,
                command.withChooser,
                command.chooserTitle
            )
        } else if (command is ScreenCommand.StartCommand) {
            startCommand(command.cmd, command.params, command.exception, command.data, command.noHistory)
        } else if (command is ScreenCommand.ExecuteAction) {
            executeAction(command.action, command.data)
        } else if (command is ScreenCommand.EmailPDF) {
            // A null receiver is sent as an empty address.
            sendEmail(command.uri, command.receiver ?: "", command.subject)
        } else if (command is ScreenCommand.MultiCommand) {
            // Sub-commands run in list order, and each one goes through execute again, so a
            // subclass can claim each one separately.
            command.commands.forEach {
                execute(it)
            }
        } else if (command is ScreenCommand.Finish) {
            finish()
        } else if (command is ScreenCommand.ShowInsights) {
            InsightsDialog.show(this, command.title, command.key, command.entity, command.types)
        }
    }

    fun showSnackBar(message: String?, isError: Boolean = false) {
        // Texts from this entry point are treated as keys and go through the translator.
        showSnackBar(message, isError, translated = false)
    }

    private fun showSnackBar(message: String?, isError: Boolean = false, translated: Boolean) {
        // Posting to the UI thread lets callers on any thread use this method; null text is
        // dropped.
        runOnUiThread {
            val msg = if (translated) {
                message ?: return@runOnUiThread
            } else {
                message?.let { getString(it) } ?: return@runOnUiThread
            }
            messageStack.push(msg)
            // While a bar is visible, new texts only wait on the stack. For example, if B, C and D
            // arrive while A is showing, then after A is dismissed D shows, then C, then B.
            if (currentSnackBar == null || coordinator == null) {
                showNextSnackBar(isError)
            }
        }
    }

    private fun sendEmail(uri: Uri?, receiver: String, subject: String?) {
        // The mail type targets email apps, the attachment travels as EXTRA_STREAM, and the
        // chooser is copied into a new intent so its flags can be set, including the read grant
        // for the attachment uri.
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "message/rfc822"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(receiver))
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, "")
        val extraIntent = Intent(Intent.createChooser(emailIntent, "Send email..."))
        extraIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(extraIntent)
    }

    private fun showNextSnackBar(isError: Boolean) {
        // With no coordinator, the text is shown as a short toast instead of a snackbar.
        if (messageStack.empty()) return
        val nextMessage = messageStack.pop()
        coordinator?.let {
            val bar = Snackbar.make(it, nextMessage, Snackbar.LENGTH_LONG)
            // Lets long texts wrap to as many as four lines.
            bar.view.findViewById<TextView?>(R.id.snackbar_text)?.let { tv ->
                tv.maxLines = 4
            }
            // Error bars get an action that calls vm.showErrorScreen; other bars get an action
            // built around the bar itself. Both labels go through the translator.
            if (isError) {
                bar.setAction(getString("\u0395\u03bc\u03c6\u03ac\u03bd\u03b9\u03c3\u03b7")) {
                    vm.showErrorScreen()
                }
            } else {
                bar.setAction(
                    getString("\u039a\u03bb\u03b5\u03af\u03c3\u03b9\u03bc\u03bf"),
                    CoreActivityShowNextSnackBarClosure1x1x2(bar)
                )
            }
            // snackBarDuration is multiplied by 1000 because Snackbar durations are in
            // milliseconds; a value of 5 gives 5000 ms.
            bar.duration = vm.snackBarDuration * 1000
            bar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    // Clearing the field and showing the next text chains through the stack until
                    // it is empty.
                    currentSnackBar = null
                    showNextSnackBar(isError)
                }
            })
            // The field is set before show, so calls that arrive while this bar is visible go onto
            // the queue.
            currentSnackBar = bar
            bar.show()
        } ?: Toast.makeText(this, nextMessage, Toast.LENGTH_SHORT).show()
    }

    protected fun showToast(text: String) {
        showToast(text, translated = false)
    }

    private fun showToast(text: String, translated: Boolean) {
        // Cancelling first keeps only the newest toast on screen; a blank translated text cancels
        // the old toast without showing a new one.
        toast?.cancel()
        val msg = if (translated) text else getString(text)
        toast = if (msg.isBlank()) null else Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast?.show()
    }

    /**
     * Translates a text key with optional parameters; it is separate from the Activity getString
     * overloads that take resource ids.
     */
    protected fun getString(text: String, vararg params: String): String {
        return translator.translate(text, *params)
    }

    private fun findTopmostCoordinatorLayout(): View? {
        (findViewById<View?>(android.R.id.content) as? ViewGroup)?.let {
            // Returns the first CoordinatorLayout found under the content view, or null if the
            // layout has none, in which case snackbars fall back to toasts.
            return UIUtils.findChildOfType(it, CoordinatorLayout::class.java)
        }
        return null
    }

    /**
     * Ties the observer to this activity's lifecycle, so LiveData delivers values only while the
     * activity is started and removes the observer when it is destroyed.
     */
    protected fun <D> LiveData<D>.observe(observer: (D) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        observe(this@CoreActivity, CoreActivitySamAndroidxLifecycleObserverClosure0(observer as (Any?) -> Unit))
    }

    /**
     * JvmName is needed because this method and the LiveData extension above would otherwise have
     * the same JVM signature.
     */
    @JvmName("observeLiveData")
    protected fun <D> observe(data: LiveData<D>, observer: (D) -> Unit) {
        data.observe(observer)
    }

    private fun askForPermission(permission: String) {
        // An already granted permission is reported at once; otherwise the result comes back
        // through onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
        if (SFAApplication.hasPermission(permission)) {
            vm.gotPermission(permission)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(permission), PERMISSION_REQUEST_CODE)
        }
    }

    @Suppress("NAME_SHADOWING")
    internal fun <A : AppCompatActivity> startActivity(
        clazz: Class<A>,
        extras: Map<String, String>,
        noHistory: Boolean = false
    ) {
        val intent = Intent(this, clazz)
        if (noHistory) {
            // NO_HISTORY replaces any existing flags rather than adding to them, and every extra
            // is put as a String.
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        }
        if (extras.isNotEmpty()) {
            extras.forEach { (key, value) ->
                intent.putExtra(key, value)
            }
        }
        startActivity(intent)
    }

    @Suppress("TooGenericExceptionCaught")
    internal fun startIntent(
        intentCreator: (Context) -> Intent,
        withChooser: Boolean,
        noHistory: Boolean = false
    ) {
        try {
            val intent = intentCreator(this)
            if (noHistory) {
                intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            }
            startActivity(if (withChooser) Intent.createChooser(intent, "Select application to open") else intent)
        } catch (e: Exception) {
            showSnackBar(e.message, isError = true)
        }
    }

    internal fun startIntent(
        action: String,
        type: String,
        extras: Map<String, Any>,
        flags: Int?,
        withChooser: Boolean,
        chooserTitle: String
    ) {
        // Extras of any type go through the put extension; when a chooser is used, the flags are
        // added to the chooser intent. Failures here are not caught.
        var intent = Intent(action).apply {
            this.type = type
            extras.forEach { (key, value) ->
                put(key, value)
            }
        }
        if (withChooser) {
            intent = Intent.createChooser(intent, chooserTitle)
        }
        flags?.let { intent.addFlags(it) }
        startActivity(intent)
    }

    internal fun startCommand(
        cmd: String,
        params: List<PassedParamForCommand>,
        exception: SelectorsGroupDefinition?,
        data: CursorRow?,
        noHistory: Boolean
    ) {
        // A non-null result is shown as a non-error snackbar and translated as a key.
        CommandExecutor.executeCommand(this, cmd, ArrayList(params), data, exception, noHistory)?.let {
            showSnackBar(it, isError = false)
        }
    }

    internal fun executeAction(action: ContextAction, data: CursorRow?) {
        // A non-null result is shown in the shared message dialog, without a title.
        CommandExecutor.executeCommand(this, action, data)?.let {
            showMessage(it to null)
        }
    }

    companion object {
        /**
         * These fixed ids mark this class's own message dialog and permission request, so they can
         * be told apart from a subclass's ids.
         */
        private const val MESSAGE_DIALOG_ID = 12839
        private const val PERMISSION_REQUEST_CODE: Int = 19298
        const val TAG = "CoreActivity"
    }
}
