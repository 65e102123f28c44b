/*
 * Shows a report as a table driven by DynamicViewViewModel. After binding its views, the activity
 * asks the view model to run the report. It then reacts to the view model's LiveData: it toggles
 * the spinner, sets the title, and lets each source handler fill the table and timestamp. Menu
 * items come from the view model's command actions. Clicks on them are routed back to the view
 * model to send the view as HTML or PDF, or to rerun the report. Back presses go to the view
 * model, and a Finish command closes the screen.
 */
package gr.dorbeno.sfa.screens.dynamicviews

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.ProgressBar
import android.widget.TableLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.commands.appcommands.dynamicviews.DynamicViewsCommand
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.base.VMBaseActivity
import java.io.File

/**
 * HOW TO USE, YOU JUST CALL newInstance with the params needed described below
 *
 *
 * @param context Context to create the Intent
 * @param command The Parent Command
 * @param name  Report name
 * @param uri Report uri
 * @param keyValue Report key value
 *
 */
class DynamicViewScreen : VMBaseActivity<DynamicViewViewModel>() {
    private lateinit var mTable: TableLayout
    private lateinit var mHeader: TableLayout
    private lateinit var mTimestampText: TextView
    private lateinit var mProgress: ProgressBar
    /**
     * Holds the title last emitted by mainTitle and is handed to fillTable; it stays empty until
     * the first title arrives.
     */
    private var activityTitle: String = ""

    override val vmClass: Class<DynamicViewViewModel> = DynamicViewViewModel::class.java

    override fun setUpObservers(viewModel: DynamicViewViewModel) {
        viewModel.loading.observe(this, Observer {
            mProgress.visibility = if (it == true) View.VISIBLE else View.GONE
        })
        viewModel.mainTitle.observe(this, Observer {
            title = it
            activityTitle = it
        })
        // The last argument joins the app cache directory with Customer, for example
        // <cacheDir>/Customer, and the handler's timestamp is then shown under the table.
        viewModel.sourceH.observe(this, Observer { dynamicViewSourceHandler ->
            dynamicViewSourceHandler
                    ?.fillTable(mTable, mHeader, activityTitle, "${applicationContext.cacheDir.getPath()}${File.separator}Customer")
            val timeStamp = dynamicViewSourceHandler!!.timeStamp
            updateTimestamp(timeStamp!!)
        })
    }

    /**
     * All four lateinit views are assigned here; reading any of them before this runs throws
     * UninitializedPropertyAccessException.
     */
    override fun setUpBindings(state: Bundle?) {
        mTable = findViewById(R.id.dynamicviewscreen_table)
        mHeader = findViewById(R.id.dynamicviewscreen_header)
        mProgress = findViewById(R.id.dynamicviewscreen_loading)
        mTimestampText = findViewById(R.id.dynamicview_timestamp)
    }

    override fun setUpListeners() {
        functionalityManager
                .enableErrorReceiving(this)
                .enableLoadingIndication(this)
        functionalityManager.enableAuthListener(this)
    }

    /**
     * The first report run starts here, and the Refresh menu action repeats the same call.
     */
    override fun initializeView(state: Bundle?) {
        vm.executeReport()
    }

    override val layoutId: Int = R.layout.activity_screen_dynamicview

    override fun getCommandActions(): ArrayList<ContextAction>? = vm.dynamicCommand?.actions

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        inflateScreenActions(vm.dynamicCommand?.actions, menu)

        // Each inflated item's title is replaced by getString of its current title text, so the
        // stored title serves as a lookup key.
        for (index in 0..menu.size() - 1) {
            val item = menu.getItem(index)
            item.setTitle(getString(item.getTitle().toString()))
        }

        return true
    }

    override fun executeMenuAction(itemID: Int, data: CursorRow?, vararg params: String): Boolean {
        if (super.executeMenuAction(itemID, data, *params)) {
            return true
        }

        // An item can match a top-level action or any of its sub-actions: if A holds sub-actions B
        // and C, the search covers A, B and C, and the first with an id equal to itemID wins.
        vm.dynamicCommand?.actions?.let { actions ->
            val subActions = ArrayList<ContextAction>()
            actions.forEach { subActions.addAll(it.subActions) }

            actions.union(subActions.filterNotNull()).find { it.id == itemID }?.also { action ->
                try {
                    // A matched action with no command reports the click as unhandled.
                    when (action.command ?: return false) {
                        "SEND_DYNAMIC_VIEW_HTML" -> {
                            // Only the first parameter named CustomerId, in any letter case, with
                            // a non-empty value is sent; without one, the click is still reported
                            // as handled.
                            action.params.forEach {
                                if (it.name.equals("CustomerId", true) && it.value.isNotEmpty()) {
                                    vm.sendDynamicView(it.value, "html")
                                    return true
                                }
                            }
                            return true
                        }
                        "SEND_DYNAMIC_VIEW_PDF" -> {
                            action.params.forEach {
                                if (it.name.equals("CustomerId", true) && it.value.isNotEmpty()) {
                                    vm.sendDynamicView(it.value, "pdf")
                                    return true
                                }
                            }

                            return true
                        }
                        "Refresh" -> {
                            vm.executeReport()
                            return true
                        }
                        else -> { return false}
                    }
                } catch (e: Throwable) {

                }
            }
        }
        // Reached when there is no command, no action with this id, or the handler threw.
        return false
    }

    /**
     * The default finish is not called here; the screen closes when executeCommand receives
     * Finish.
     */
    override fun onBackPressed() {
        vm.backPressed()
    }

    /**
     * These are the extra keys written by newInstance, which packs the parent command, report
     * name, uri and key value.
     */
    companion object {
        const val PARAM_COMMAND = "PARAM_COMMAND"
        const val PARAM_REPORT_NAME = "PARAM_REPORT_NAME"
        const val PARAM_REPORT_URI = "PARAM_REPORT_URI"
        const val PARAM_REPORT_KEY_VALUE = "PARAM_REPORT_KEY_VALUE"

        /**
         * Creates intent for the specific command for this Screen
         */
        @JvmStatic
        fun newInstance(context: Context, command: DynamicViewsCommand, name: String, uri: String, keyValue: String): Intent = Intent(context, DynamicViewScreen::class.java).apply {
            putExtra(PARAM_COMMAND, command)
            putExtra(PARAM_REPORT_NAME, name)
            putExtra(PARAM_REPORT_URI, uri)
            putExtra(PARAM_REPORT_KEY_VALUE, keyValue)
        }
    }

    override fun executeCommand(command: ScreenCommand): Boolean {

        when (command) {
            is DynamicViewScreenCommands.Finish -> {
                this.finish()

                return true
            }
            else -> return false
        }
    }

    private fun updateTimestamp(timestamp: String) {
        mTimestampText.setText(timestamp)

    }
}
