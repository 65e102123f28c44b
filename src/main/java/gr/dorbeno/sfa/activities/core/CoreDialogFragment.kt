package gr.dorbeno.sfa.activities.core

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.utils.UIUtils
import gr.dorbeno.sfa.utils.log.LogCat
import java.io.IOException
import java.util.Stack
import java.util.UUID

/**
 * Base dialog fragment. Has a view model that is instantiated through the application's view model factory.
 *
 *
 * The derived fragment defines the class of its view model through [vmClass]. The base fragment uses the same
 * view model instance to handle commands, toasts and snack bar messages in a common way.
 */
abstract class CoreDialogFragment<T : CoreViewModel<*>> : DialogFragment() {

    private var coordinator: View? = null
    private var toast: Toast? = null
    internal var currentSnackBar: Snackbar? = null

    protected abstract val layout: Int
    lateinit var vm: T
        protected set

    /**
     * Get the derived class for the T parametrized view model. In order to define the view model in the derived classes this has to be defined first.
     */
    protected abstract val vmClass: Class<T>

    protected open val widthPercent: Double = 0.75
    protected open val height: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    protected open val fullScreen: Boolean = false

    /**
     * Hold the snack bar messages to be shown once previous message is dismissed.
     */
    private val messageStack = Stack<String>()

    protected val parent: CoreActivity<*>? get() = activity as? CoreActivity<*>

    /**
     * Inflate the xml layout
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setHasOptionsMenu(false)
        return layoutInflater.inflate(layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Arguments are created if absent so the generated view model id can be stored in them and
        // survive recreation.
        arguments = arguments ?: Bundle()

        /*
         * Create view model id. On first instantiation a unique id is generated and stored in the fragment
         * arguments, so that the same view model can be retrieved from the view model store later.
         */
        val vmID = generateViewModelId(arguments ?: throw NullPointerException("Fragment 'arguments' must not be null"))

        /*
         * The view model factory receives the fragment arguments.
         */
        vm = ViewModelProvider(this, SFAApplication.VMFactory.withArgs(arguments)).get(vmID, vmClass)

        /*
         * Get the coordinator layout. Snack bar needs it to be displayed over it. If we don't have a coordinator,
         * messages are shown as toasts.
         */
        coordinator = findTopmostCoordinatorLayout()

        /*
         * Ignore outside touches
         */
        isCancelable = false

        /*
         * Internal. Mainly for databinding (components that must be set first).
         */
        setUpBindings(view)

        /*
         * For derived initialization. Do not use for databinding assignments.
         */
        initializeView(savedInstanceState)

        /*
         * Set widget listeners.
         */
        setUpListeners()

        /*
         * Internal observers. Will be executed before Setup Observers function. Observers placed here should normally allow modification only
         * to the base fragment's data.
         */
        setUpBaseObservers(vm)

        /*
         * Setup observers. Specific fragment ViewModel's observers only.
         */
        setUpObservers(vm)
    }


    /**
     * Derived fragment may override this to add event listeners.
     */
    protected open fun setUpListeners() {}

    /**
     * Set fragment observers.
     */
    protected open fun setUpObservers(vm: T) {}

    /**
     * Derived fragment may override this to initialize bindings.
     * Use when you need to define widget bindings
     */
    protected open fun setUpBindings(v: View) {}

    /**
     * Initialize derived fragment.
     */
    @Throws(IOException::class, InterruptedException::class)
    protected open fun initializeView(state: Bundle?) {}

    /**
     * Observers are bound to viewLifecycleOwner through the observe helper, so they stop when the
     * view is destroyed.
     */
    private fun setUpBaseObservers(vm: T) {

        /*
         * Regular screen command execution
         */
        vm.command.observe { cmd -> execute(cmd) }

        /*
         * Toasts
         */
        vm.toast.observe { text -> showToast(text) }

         /*
         * Message observer - shows snack bar with an action
         */
        vm.message.observe { pair -> showSnackBar(pair.first) }

        /*
         * Snack bar message
         */
        vm.snackBar.observe { pair ->
            showSnackBar(pair.first, pair.second)
        }
    }

    /**
     * Full screen dialogs are set up from this method.
     */
    override fun onStart() {
        super.onStart()
        // Full screen layout is applied in onStart, once the dialog window exists.
        if (fullScreen) {
            val dialog: Dialog? = dialog
            if (dialog != null) {
                val window = dialog.window
                if (window != null) {
                    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT)
                }
            }
        }
    }

    /**
     * Some fragment settings have to be set from onResume event.
     */
    override fun onResume() {

        super.onResume()

        if (!fullScreen) {
            // The cast throws if the dialog or its window is null.
            val window = dialog?.window as Window

            val size = Point()
            val display = window.windowManager.defaultDisplay
            display.getSize(size)

            // Width is a share of the display width; for example 1080 px at 0.75 gives 810 px.
            window.setLayout((size.x * widthPercent).toInt(), height)

            window.setGravity(Gravity.CENTER)
        }
    }

    /**
     * Null commands are ignored.
     */
    private fun execute(cmd: ScreenCommand?) {
        if (cmd == null) return

        // A derived fragment that returns true from executeCommand takes over the command and the
        // default handling is skipped.
        if (executeCommand(cmd)) return

       if (cmd is ScreenCommand.Finish) {
            dismiss()
        } else if (cmd is ScreenCommand.HideKeyboard) {
            // Commands that need an activity do nothing when the host is not a CoreActivity.
            parent?.hideKeyboard()
        } else if (cmd is ScreenCommand.StartActivity<*>) {
            parent?.startActivity(cmd.clazz, cmd.extras)
        } else if (cmd is ScreenCommand.StartIntent) {
            parent?.startIntent(cmd.intent, cmd.withChooser)
        } else if (cmd is ScreenCommand.StartIntentWith) {
            parent?.startIntent(cmd.action, cmd.type, cmd.extras, cmd.flags, cmd.withChooser, cmd.chooserTitle)
        } else if (cmd is ScreenCommand.StartCommand) {
            parent?.startCommand(cmd.cmd, cmd.params, cmd.exception, cmd.data, cmd.noHistory)
        } else if (cmd is ScreenCommand.ExecuteAction) {
            parent?.executeAction(cmd.action, cmd.data)

        } else if (cmd is ScreenCommand.EmailPDF) {
            // A missing receiver becomes an empty address.
            sendEmail(cmd.uri, cmd.subject, cmd.receiver ?: "")
        }
    }


    /**
     * Return true to mark the command as handled.
     */
    protected open fun executeCommand(command: ScreenCommand): Boolean {

        return false
    }


    private fun sendEmail(uri: Uri?, subject: String, mail: String) {
        val email: Intent = Intent(Intent.ACTION_SEND)
        email.type = "message/rfc822"
        email.putExtra(Intent.EXTRA_EMAIL, arrayOf(mail))
        email.putExtra(Intent.EXTRA_STREAM, uri)
        email.putExtra(Intent.EXTRA_SUBJECT, subject)
        email.putExtra(Intent.EXTRA_TEXT, "")

        val chooserIntent: Intent = Intent(Intent.createChooser(email, "Send email..."))
        // The read-URI grant lets the chosen mail app open the attached stream; NEW_TASK is set on
        // the chooser intent.
        chooserIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(chooserIntent)
    }

    /*
     * Retrieves current fragment instance's id. If none found, generates a new id and sets it to current fragment arguments.
     */
    private fun generateViewModelId(arguments: Bundle): String = arguments.getString(FRAG_ID)
            ?: UUID.randomUUID().toString().also { arguments.putString(FRAG_ID, it) }

    /**
     * Finds the not null top most coordinator layout
     */
    private fun findTopmostCoordinatorLayout(): View? {
        // Searches the fragment view and its children; if no coordinator is found there, toasts
        // are used instead.
        val topNotNullView = requireView()
        return topNotNullView as? CoordinatorLayout
                ?: (topNotNullView as? ViewGroup)?.let { UIUtils.findChildOfType(it, CoordinatorLayout::class.java) }
    }

    /**
     * Shows a snack bar. Every message pushed is put to a stack and shown one by one.
     * Snackbar needs to be "attached" to a coordinator layout, otherwise the message is shown as a toast.
     *
     * @param message        The message to display
     * @param enableErrorBtn whether or not to enable error button - if visible, shows error dialog when clicked
     */
    protected open fun showSnackBar(message: String?, enableErrorBtn: Boolean = false) {
        LogCat.log { "SnackMessage $message" }
        if (message != null) {
            messageStack.push(message)
            // A message is shown at once only when no snack bar is visible; otherwise it waits on
            // the stack until onDismissed. Without a coordinator every message goes straight out
            // as a toast.
            if (currentSnackBar == null || coordinator == null)
                showNextSnackBar(enableErrorBtn)
        }
    }

    /**
     * Shows the next message on the stack. Called after a snack bar is dismissed.
     */
    private fun showNextSnackBar(enableErrorBtn: Boolean) {
        // The stack is last in, first out, so the newest pending message is shown before older
        // ones.
        if (messageStack.empty()) return
        val message = messageStack.pop()
        if (coordinator != null) {
            val snackBar = Snackbar.make(coordinator!!, message, Snackbar.LENGTH_LONG)
            val textView: TextView? = snackBar.view.findViewById(R.id.snackbar_text)
            textView?.maxLines = 4
            if (enableErrorBtn) {
                snackBar.setAction(getString("Εμφάνιση")) { vm.showErrorScreen() }
            } else {
                snackBar.setAction(getString("Κλείσιμο")) { snackBar.dismiss() }
            }
            // snackBarDuration is in seconds; for example 5 becomes 5000 ms.
            snackBar.duration = vm.snackBarDuration * 1000
            snackBar.addCallback(object : Snackbar.Callback() {

                // Clearing currentSnackBar before showing the next one lets showSnackBar start a
                // new chain once the stack drains.
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    currentSnackBar = null
                    showNextSnackBar(enableErrorBtn)
                }
            })

            /*
             * Show the snack bar
             */
            currentSnackBar = snackBar
            snackBar.show()
        } else Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()

    }

    /**
     * Shows a toast with the given text. Cancels previous toast and attaches the new toast to current
     * activity context.
     *
     * @param message The toast message content
     */
    protected fun showToast(message: String) {

        /*
         * Cancel current toast if one is shown
         */
        toast?.cancel()

        // A blank message only cancels the current toast and shows nothing.
        toast = if (message.isBlank()) null else Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT)

        /*
         * Set the toast visibility on the new toast object
         */
        toast?.show()
    }

    /**
     * Ties observation to the view lifecycle rather than the fragment lifecycle.
     */
    protected fun <L> LiveData<L>.observe(observer: (data: L) -> Unit) = observe(viewLifecycleOwner, observer)

    @JvmName("observeLiveData")
    protected fun <L> observe(liveData: LiveData<L>, observer: (data: L) -> Unit) = liveData.observe(observer)

    /**
     * Localized string with args support
     *
     * @param text The translation process is done with MTL. See [Localization] for more
     * @return the translated text
     */
    protected fun getString(text: String, vararg params: String): String {
        // Untranslated text comes back as given.
        return Localization.translate(text, *params)
    }

    companion object {
        /**
         * Argument key of the view model id.
         */
        private const val FRAG_ID = "FRAGMENT_ID"
    }


}
