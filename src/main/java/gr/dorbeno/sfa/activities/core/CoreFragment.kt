/*
 * Base fragment that inflates a layout, resolves its view model, and binds observers that turn the
 * view model's command, message, toast and snack bar streams into UI actions. onViewCreated runs a
 * fixed order: pick or create the view model, look up the activity's CoordinatorLayout, call
 * initializeView and setUpListeners, attach the base observers, then call setUpObservers. Commands
 * that a subclass does not handle in executeCommand are forwarded to the parent CoreActivity.
 * Snack bar messages are pushed onto a stack and shown one at a time, with each dismissal showing
 * the next; without a coordinator they are shown as toasts.
 */
package gr.dorbeno.sfa.activities.core

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.reports.dialogs.InsightsDialog
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.utils.UIUtils
import gr.dorbeno.sfa.utils.log.LogCat
import java.util.Stack
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * Fragment class to handle base MVVM functionality.
 * Has to be linked to a CoreActivity.
 * If [vmClass] is not overridden, the view model of the parent activity is used.
 */

@Suppress("MemberVisibilityCanBePrivate", "LeakingThis")
abstract class CoreFragment<out T : CoreViewModel<*>> : Fragment() {

    /**
     * A non-null menu resource turns on the options menu in onCreateView and is inflated in
     * onCreateOptionsMenu.
     */
    open protected val optionsMenuId: Int? = null
    /**
     * Assigned in onViewCreated, so reading it before then throws.
     */
    lateinit var vm: @UnsafeVariance T
        protected set

    /**
     * When null, the fragment reuses the activity's view model and skips both the coordinator
     * lookup and the base observers.
     */
    protected open val vmClass: Class<@UnsafeVariance T>? = null
    /**
     * When true, each fragment instance gets its own keyed view model whose key is kept in its
     * arguments; when false, the provider's default key for the class is used.
     */
    protected open val sharedViewModel: Boolean = true
    private var currentSnackBar: Snackbar? = null
    private var coordinator: View? = null
    /**
     * Last in, first out: the most recently pushed message is the next one shown.
     */
    private val messageStack = Stack<String>()
    /**
     * Keeps the toast currently on screen so that a newer one can cancel it.
     */
    private val toast = AtomicReference<Toast?>(null)
    protected val translator: Translator by lazy { Localization }
    protected abstract val layout: Int

    protected val parent: CoreActivity<*>?
        get() = activity as? CoreActivity<*>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The options menu is enabled only when a menu id is given.
        setHasOptionsMenu(optionsMenuId != null)
        return layoutInflater.inflate(layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Arguments are made non-null so that generateViewModelId can store its key and the
        // factory receives a bundle.
        if (arguments == null) {
            arguments = Bundle()
        }
        val clazz = vmClass
        val id = generateViewModelId(arguments)
        // Three cases: no vmClass means the activity's view model; a null id means the class's
        // default key; otherwise the per-instance id is used as the key.
        vm = when {
            clazz == null ->
                @Suppress("UNCHECKED_CAST")
                (requireActivity() as CoreActivity<T>).vm

            id == null ->
                ViewModelProvider(this, SFAApplication.VMFactory.withArgs(arguments)).get<@UnsafeVariance T>(clazz)

            else ->
                ViewModelProvider(this, SFAApplication.VMFactory.withArgs(arguments)).get<@UnsafeVariance T>(id, clazz)
        }

        if (clazz != null) {
            // Searches under the activity's content view for a CoordinatorLayout; when none is
            // found, snack bar messages fall back to toasts.
            coordinator = (requireActivity().findViewById<View>(android.R.id.content) as? ViewGroup)
                ?.let { UIUtils.findChildOfType(it, CoordinatorLayout::class.java) }
        }

        // The subclass hooks run after vm is assigned, so they can read it.
        initializeView(savedInstanceState)
        setUpListeners()

        if (clazz != null) {
            setUpBaseObservers(vm)
        }

        setUpObservers(vm)
    }

    open protected fun initializeView(state: Bundle?) {}

    open protected fun setUpListeners() {}

    open protected fun setUpObservers(vm: @UnsafeVariance T) {}

    /**
     * Inflates the menu when an id exists; otherwise the superclass handles it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) = optionsMenuId?.let {
        inflater.inflate(it, menu)
    } ?: super.onCreateOptionsMenu(menu, inflater)

    private fun setUpBaseObservers(vm: @UnsafeVariance T) {
        // The second element of message is the text; for snackBar, the first element is the text
        // and the second is the error flag.
        observe(vm.command, ::execute)
        observe(vm.message) { showSnackBar(it.second) }
        observe(vm.toast, ::showToast)
        observe(vm.snackBar) { showSnackBar(it.first, it.second) }
    }

    /**
     * Null values are ignored. A subclass gets the first chance, and returning true stops the
     * default handling; without a CoreActivity parent, nothing happens.
     */
    private fun execute(cmd: ScreenCommand?) {
        if (cmd == null) return
        if (!executeCommand(cmd)) {
            if (cmd is ScreenCommand.HideKeyboard) {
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
            } else if (cmd is ScreenCommand.ShowInsights) {
                parent?.let {
                    InsightsDialog.show(it, cmd.title, cmd.key, cmd.entity, cmd.types)
                }
            }
        }
    }

    protected open fun executeCommand(command: ScreenCommand) = false

    /**
     * On first creation a UUID is stored under FRAGMENT_ID; when the fragment is recreated with
     * the same arguments, that id is read back, so the provider returns the same view model.
     */
    private fun generateViewModelId(arguments: Bundle?): String? {
        if (!sharedViewModel) {
            return null
        }
        if (arguments?.containsKey(FRAG_ID) == true) {
            return arguments.getString(FRAG_ID)
        } else {
            val id = UUID.randomUUID().toString()
            arguments?.putString(FRAG_ID, id)
            return id
        }
    }

    /**
     * A snack bar is shown at once only when none is visible or there is no coordinator; otherwise
     * the message waits on the stack until the current one is dismissed.
     */
    private fun showSnackBar(message: String?, isError: Boolean = false) {
        LogCat.log { "SnackMessage $message" }
        message?.let {
            messageStack.push(message)
            if (currentSnackBar == null || coordinator == null) {
                showNextSnackBar(isError)
            }
        }
    }

    private fun showNextSnackBar(isError: Boolean) {
        if (messageStack.empty()) return
        val nextMessage = messageStack.pop()
        if (coordinator != null) {
            // The text view is limited to four lines.
            val snackbar = Snackbar.make(coordinator!!, nextMessage, Snackbar.LENGTH_LONG)
            val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
            textView?.maxLines = 4
            // Error snack bars get an action that opens the error screen; other snack bars get an
            // action that dismisses them.
            if (isError) {
                snackbar.setAction(getString("\u0395\u03bc\u03c6\u03ac\u03bd\u03b9\u03c3\u03b7")) {
                    vm.showErrorScreen()
                }
            } else {
                snackbar.setAction(getString("\u039a\u03bb\u03b5\u03af\u03c3\u03b9\u03bc\u03bf")) {
                    snackbar.dismiss()
                }
            }
            // The duration is given in seconds, so a value of 5 becomes 5000 ms.
            snackbar.setDuration(vm.snackBarDuration * 1000)
            // On dismissal the slot is cleared and the next stacked message is shown, which drains
            // the stack one message at a time.
            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    currentSnackBar = null
                    showNextSnackBar(isError)
                }
            })
            currentSnackBar = snackbar
            snackbar.show()
        } else {
            // Without a coordinator, each message is popped right away and shown as a short toast.
            Toast.makeText(requireContext(), nextMessage, Toast.LENGTH_SHORT).show()
        }
    }

    protected fun showToast(message: String) {
        // Blank text is ignored; getAndSet swaps in the new toast and cancels the previous one, so
        // only the latest is visible.
        if (message.isNotBlank()) {
            val newToast = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT)
            toast.getAndSet(newToast)?.cancel()
            newToast.show()
        }
    }

    /**
     * Observers are bound to viewLifecycleOwner, so this may be called only while the view exists,
     * and observation stops when the view is destroyed.
     */
    protected fun <L> observe(liveData: LiveData<L>, observer: (L) -> Unit) {
        liveData.observe(viewLifecycleOwner, Observer(observer))
    }

    /**
     * The text and parameters go through the translator.
     */
    protected fun getString(text: String, vararg params: String): String {
        return translator.translate(text, *params)
    }

    companion object {
        /**
         * Arguments key under which the per-instance view model id is stored.
         */
        private const val FRAG_ID = "FRAGMENT_ID"
    }

}
