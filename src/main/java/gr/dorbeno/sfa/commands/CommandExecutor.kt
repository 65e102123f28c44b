/*
 * Runs app commands, given either as a command string or as a ContextAction, on a background
 * thread. Every public entry point ends in doExecuteCommand. It checks the command against the
 * current module, resolves parameter bindings against the context row, builds the command through
 * the repository and executes it on a new worker thread. Optional ExecutionSequence hooks are
 * posted to the main looper before execution and again once execution finishes or fails. init must
 * be called first, because the worker reads the lateinit repository.
 */
package gr.dorbeno.sfa.commands

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import gr.dorbeno.sfa.commands.appcommands.AppCommand
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.repos.DataRepository
import gr.dorbeno.sfa.data.repos.entities.Module
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.screens.list.picking.PickingManager
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.loading.LoadingIndicator
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.log.LogCat
import gr.dorbeno.sfa.utils.valueselectors.definitions.SelectorsGroupDefinition
import kotlinx.coroutines.runBlocking
import java.util.ArrayList

object CommandExecutor {
    const val TAG = "CommandExecutor"

    /**
     * Set through init; if init was never called, the access throws inside the worker's try block
     * and the error is reported.
     */
    private lateinit var dm: DataRepository

    internal fun init(dm: DataRepository) {
        CommandExecutor.dm = dm
    }

    @JvmStatic
    @JvmOverloads
    fun executeCommand(
        activity: AppCompatActivity,
        cmd: String?,
        params: ArrayList<PassedParamForCommand> = ArrayList(),
        contextRow: CursorRow? = null,
        exception: SelectorsGroupDefinition? = null,
        noHistory: Boolean = false,
        doNotPassContextRow: Boolean = false,
        execSequence: ExecutionSequence? = null,
    ): String? {
        // Returns null once the work has been started, or an error message when no command was
        // given; the command's own result is never returned.
        return doExecuteCommand(activity, cmd, params, contextRow, exception, noHistory, doNotPassContextRow, execSequence)
    }

    @JvmStatic
    @JvmOverloads
    fun executeCommand(
        activity: AppCompatActivity,
        action: ContextAction,
        contextRow: CursorRow?,
        execSequence: ExecutionSequence? = null,
    ): String? {
        // Copied so that resolving variables against this row does not change the caller's action
        // for later calls.
        val action = action.copy()
        if (action.variables.size > 0) {
            action.resolveVariables(contextRow)
        }

        val cmd = action.command
        val params = action.params

        return doExecuteCommand(activity, cmd, params, contextRow, action.exception, action.noHistory, action.ignoreContextRow, execSequence)
    }

    /**
     * Runs the action with before called, on the main thread, once its command is built.
     */
    @JvmStatic
    fun executeCommand(
        activity: AppCompatActivity,
        action: ContextAction,
        contextRow: CursorRow?,
        before: (AppCommand) -> Unit,
    ): String? = executeCommand(activity, action, contextRow, object : ExecutionSequence() {
        // Only the before hook is supplied; afterExecution keeps the default that does nothing.
        override fun beforeExecution(command: AppCommand) = before(command)
    })

    private fun doExecuteCommand(
        activity: AppCompatActivity,
        cmd: String?,
        params: ArrayList<PassedParamForCommand> = ArrayList(),
        contextRow: CursorRow? = null,
        exception: SelectorsGroupDefinition? = null,
        noHistory: Boolean = false,
        doNotPassContextRow: Boolean = false,
        execSequence: ExecutionSequence? = null,
    ): String? {
        if (cmd == null) {
            ErrorReporter.reportError(Exception("No command defined"))
            return "No command defined"
        }

        // Turned on here and turned off in the worker's finally block, so it is cleared whether
        // execution succeeds or throws.
        LoadingIndicator.setLoading(null, true)

        Thread() {
            var command: AppCommand? = null
            var jobID: Int? = null;
            try {
                val app: Module = runBlocking { dm.getModule() }

                if (!app.allow(cmd)) {
                    throw Throwable(Localization.translate("Η εντολή αυτή δεν υποστηρίζεται από τις τρέχουσες ενεργοποιημένες μονάδες"))
                }

                // With no context row, bindings resolve against an empty CursorRow.
                val browser = RowColumnBrowser(contextRow ?: CursorRow())

                // Κλώνοι των παραμέτρων, ώστε η επίλυση των τιμών να μην αλλοιώνει τις αρχικές.
                val paramsLst = arrayListOf(*params.map { it.getClone() as PassedParamForCommand }.toTypedArray())

                paramsLst.forEach { elem ->
                    elem.value = DataBindingResolver.resolve(elem.value, browser)
                    LogCat.log { "Param sent:${elem.name} text: ${elem.text} value: ${elem.value}" }
                }

                // buildCommand receives the params list as passed in, while execute below receives
                // the resolved clones; getOrThrow jumps to the catch block with command still
                // null.
                command = runBlocking { dm.buildCommand(cmd, params, contextRow ?: CursorRow(), exception).getOrThrow }

                 // The hook is posted, not called, so it runs later on the main thread while this
                 // worker goes on to execute the command.
                 handler.post {
                    execSequence?.beforeExecution(command!!)
                }

                val pim = PickingManager.getInstance()

                // The job id comes from PickingManager while picking is active; otherwise it is
                // jobID, which stays null. The context row is withheld when doNotPassContextRow is
                // set.
                command.execute(
                    activity,
                    paramsLst,
                    (if (doNotPassContextRow) null else contextRow),
                    noHistory,
                    dm,
                    if (pim.isPicking()) pim.getJobID() else jobID
                )

                LogCat.log("TIME") { "10" }

            } catch (e: Throwable) {
                // Any failure, including a disallowed command, is reported here instead of ending
                // the thread with an uncaught exception.
                ErrorReporter.reportError(e)
            } finally {
                handler.post {
                    // Receives null if the failure happened before the command was built.
                    execSequence?.afterExecution(command)
                }
                LoadingIndicator.setLoading("", false)
            }

        }.start()


        return null

    }

    /**
     * Created on first use and bound to the main looper, so hooks posted from the worker run on
     * the UI thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Both hooks do nothing by default, so a subclass overrides only the ones it needs.
     */
    open class ExecutionSequence() {
        open fun beforeExecution(command: AppCommand) {
        }

        open fun afterExecution(command: AppCommand?) {
        }

    }
}
