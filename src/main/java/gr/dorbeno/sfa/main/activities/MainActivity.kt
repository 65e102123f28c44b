/*
 * Main screen that hosts a navigation drawer and a first-screen content fragment, and draws what
 * MainViewModel publishes: a loading overlay, the ex-van menu items, one tagged main dialog and a
 * sync-progress dialog. LiveData observers send view-model state into the update methods. Menu
 * picks and dialog callbacks go straight back to the view model, so most decisions are made there.
 * The content fragment is registered under the tag "FirstScreenFragment" so it can be found again
 * after recreation, and it is rebuilt on resume when the map setting changes. At most one main
 * dialog is shown at a time, under the DIALOG tag, with its id saved in its arguments.
 */
package gr.dorbeno.sfa.main.activities

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.appspecific.appointments.viewitems.WeatherInfoView
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.main.commands.MainScreenCommand
import gr.dorbeno.sfa.main.dialogs.ChooseCompanyDialog
import gr.dorbeno.sfa.main.dialogs.PlanDayPickerDialog
import gr.dorbeno.sfa.main.dialogs.SyncDashboardDialog
import gr.dorbeno.sfa.main.dialogs.SyncProgressDialog
import gr.dorbeno.sfa.main.fragments.DrawerFragment
import gr.dorbeno.sfa.main.fragments.FirstScreenFragment
import gr.dorbeno.sfa.main.model.ExVanState
import gr.dorbeno.sfa.main.model.MainDialog
import gr.dorbeno.sfa.main.model.toMainDialogResponse
import gr.dorbeno.sfa.main.viewmodels.MainViewModel
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.base.VMBaseActivity
import gr.dorbeno.sfa.service.sync_old.SyncProgress
import gr.dorbeno.sfa.sync.SyncUploader
import gr.dorbeno.sfa.sync.upload.SerialSyncUploader
import gr.dorbeno.sfa.ui.base.BaseActivity
import gr.dorbeno.sfa.screens.base.BaseFragment
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener
import gr.dorbeno.sfa.ui.dialog.GenericDialog
import gr.dorbeno.sfa.ui.dialog.GenericDialogExtensions.buildMessage
import gr.dorbeno.sfa.ui.dialog.GenericDialogExtensions.buildProgress
import gr.dorbeno.sfa.ui.dialog.GenericDialogExtensions.updateProgress
import gr.dorbeno.sfa.utils.setVisible
import gr.dorbeno.sfa.weather.WeatherLocationHandler
import java.util.UUID

/**
 * Each dialog-parent and listener method implemented here forwards to the view model, apart from
 * the upload result callbacks, which act on the content fragment directly.
 */
class MainActivity : VMBaseActivity<MainViewModel>(), WeatherInfoView.GrantPermissionsListener, DialogFinishedListener,
        PlanDayPickerDialog.PlanDayPickerDialogParent, SyncUploader.UploadListener, SyncDashboardDialog.SyncDashboardDialogParent,
        SyncProgressDialog.SyncProgressDialogParent, ChooseCompanyDialog.ChooseCompanyDialogParent {

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Serves both as the fragment tag of the current main dialog and as the arguments key that
         * holds that dialog's id.
         */
        private const val DIALOG = "${TAG}_dialog"
        fun getIntent(context: Context) = Intent(context, MainActivity::class.java)
    }

    private var menu: Menu? = null

    /**
     * The map setting the current content fragment was built for. onResume compares it with
     * SFAApplication.settings.useMap and rebuilds the fragment when the two differ.
     */
    private var hasMap = true
    private lateinit var drawerFragment: DrawerFragment
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerToggle: ActionBarDrawerToggle
    private lateinit var loading: View
    /**
     * These stay null until onCreateOptionsMenu runs, so updateExVanState uses safe calls. Any
     * state that arrives earlier is applied again in onPrepareOptionsMenu.
     */
    private var exVanMenuItem: MenuItem? = null
    private var exVanReportItem: MenuItem? = null
    /**
     * On a fresh start this is a new instance. After recreation it is the instance the fragment
     * manager restored, looked up by its tag.
     */
    private var mainFragment: FirstScreenFragment? = null
    override val layoutId = R.layout.activity_main
    override val vmClass = MainViewModel::class.java

    /**
     * Must run before initializeView, which dereferences mainFragment with !! when state is null.
     * The drawer fragment is always a new instance, while the content fragment is reused if one
     * was restored.
     */
    override fun setUpBindings(state: Bundle?) {
        super.setUpBindings(state)
        drawerFragment = DrawerFragment()
        drawerLayout = findViewById(R.id.main_drawer_layout)
        drawerToggle = ActionBarDrawerToggle(this@MainActivity, drawerLayout, R.string.openid_logo_content_description, R.string.close)
        mainFragment = if (state == null) {
            FirstScreenFragment.newInstance(vm.hasMap)
        } else {
            supportFragmentManager.findFragmentByTag("FirstScreenFragment") as FirstScreenFragment?
        }
    }

    /**
     * The drawer fragment is replaced on every call. The content fragment is only added on a fresh
     * start, because after recreation the fragment manager has already restored it into
     * main_content_frame.
     */
    override fun initializeView(state: Bundle?) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_drawer_frame, drawerFragment)
            .commit()
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setTitle(R.string.app_name)
        }
        // Makes the toggle's home icon match the current open or closed state of the drawer.
        drawerToggle.syncState()
        if (state == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_content_frame, mainFragment!!, "FirstScreenFragment")
                .commit()
        }
        loading = findViewById(R.id.main_loading)
    }

    override fun setUpListeners() {
        drawerLayout.addDrawerListener(drawerToggle)
        functionalityManager.enableAuthListener(this)
    }

    /**
     * Each LiveData drives one update method. A null or false loading value hides the overlay.
     */
    override fun setUpObservers(viewModel: MainViewModel) {
        super.setUpObservers(viewModel)
        viewModel.loading.observe(this, Observer { value -> loading.setVisible(value == true) })
        viewModel.exVanState.observe(this, Observer { value -> updateExVanState(value) })
        viewModel.mainDialog.observe(this, Observer { value -> updateMainDialog(value) } )
        viewModel.syncProgressData.observe(this, Observer { value -> updateSyncDialog(value) })
    }

    /**
     * Only RefreshWidgets is handled here, and true marks it as consumed. Any other command
     * returns false.
     */
    override fun executeCommand(command: ScreenCommand): Boolean {
        if (command is MainScreenCommand.RefreshWidgets) {
            mainFragment?.refreshUI()
            return true
        }
        return false
    }

    /**
     * Null when there is no content fragment or its view has not been created yet.
     */
    override fun getRootViewGroup() = mainFragment?.view as? ViewGroup

    override fun onStart() {
        super.onStart()
        mainFragment?.configCrashlytics()
        vm.sendFirebaseEvent("SFA_application_opened")
    }

    /**
     * For example, if hasMap is true and the setting is now false, a new fragment is built with
     * false and swapped in under the same tag. vm.activityResume runs on every resume, whether or
     * not the fragment changed.
     */
    override fun onResume() {
        super.onResume()
        val mapSettings = SFAApplication.settings.useMap
        if(hasMap!=mapSettings) {
            hasMap = mapSettings
            mainFragment = FirstScreenFragment.newInstance(hasMap)
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_content_frame, mainFragment!!, "FirstScreenFragment")
                .commit()
            if(mainFragment==null)
                mainFragment = supportFragmentManager.findFragmentByTag("FirstScreenFragment") as FirstScreenFragment?
            mainFragment?.addOnFragmentReadyCallback(object : BaseFragment.OnFragmentReadyCallback {
                override fun onFragmentReady(fragment: BaseFragment?) {
                    mainFragment!!.weatherInfoView.setPermissionListener(this@MainActivity)
                }
            })
        }
        vm.activityResume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        this.menu = menu
        exVanMenuItem = menu.findItem(R.id.action_ex_van)
        exVanReportItem = menu.findItem(R.id.action_ex_van_report)
        return true
    }

    /**
     * Applies the latest ex-van state each time the menu is prepared. This covers state that
     * arrived before the menu items existed.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        updateExVanState(vm.exVanState.value)
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The drawer toggle handles the home button first. Every other item is passed to the view
     * model, and false is returned even for the items handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        when (item.itemId) {
            R.id.action_calendar -> vm.showCalendar()
            R.id.action_ex_van ->vm.toggleExVan()
            R.id.action_ex_van_report ->vm.showExVanReport()
            R.id.action_plan_appointments_no_routes -> vm.showPlanAppointments()
            R.id.action_settings -> vm.showSettings()
            R.id.action_sync -> vm.showSyncDashboardDialog()
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        drawerLayout.removeDrawerListener(drawerToggle)
        vm.sendFirebaseEvent("SFA_application_closed")
    }

    /**
     * Keeps a single dialog slot in sync with the view model. Null dismisses the current dialog.
     * When the id matches the dialog already shown, SyncDashboard, ImageDownload and CompanyChoose
     * refresh their data in place, and other types are left as they are. Any other id dismisses
     * the current dialog and shows a new one.
     */
    private fun updateMainDialog(dialog: MainDialog?) {
        val current = supportFragmentManager.fragments.firstOrNull { (it is DialogFragment && it.tag == DIALOG)} as DialogFragment?
        val currentDlgId: Int? = current?.arguments?.getInt(DIALOG)
        if (dialog==null) {
            current?.dismiss()
            // 333 is the company selection dialog
            if (currentDlgId == 333) {
                drawerFragment.companyValuesChanged()
            }
            return
        }
        // For example, progress updates for the same ImageDownload id only move the existing
        // progress bar; they do not recreate the dialog.
        if (current!=null && dialog.id == currentDlgId) {
            if (dialog is MainDialog.SyncDashboard) {
                (current as SyncDashboardDialog).updateData(dialog.data)
            } else if (dialog is MainDialog.ImageDownload) {
                updateProgress(current as GenericDialog, dialog.title, dialog.progress)
            } else if (dialog is MainDialog.CompanyChoose) {
                (current as ChooseCompanyDialog).updateData(dialog.data)
            }
            return
        }
        current?.dismiss()
        // Used as an expression, so the when must cover every MainDialog variant. SchemaWarning is
        // matched by value, without is.
        val dialogFragment = when (dialog) {
            is MainDialog.SyncDashboard -> SyncDashboardDialog.newInstance(dialog.data)
            is MainDialog.ImageDownload -> {
                buildProgress(dialog.id, false, dialog.title).build()
            }
            MainDialog.SchemaWarning -> {
                buildMessage(dialog.id, getString(R.string.warn_schema_change))
                    .setButtons(getString(R.string.ok), getString(R.string.cancel))
                    .build()
            }
            is MainDialog.SyncSummary ->
                buildMessage(dialog.id, dialog.summary)
                    .setData(Bundle().apply { putBoolean("main_view_model_data", dialog.fromFinished) })
                    .setButtons(getString(R.string.ok), null, getString(R.string.share))
                    .build()
            is MainDialog.SyncCancelWarning -> {
                buildMessage(dialog.id, getString(R.string.cancel_receipt_message))
                    .setButtons(getString(R.string.ok), getString(R.string.cancel))
                    .build()
            }
            is MainDialog.CompanyChoose -> ChooseCompanyDialog.newInstance(dialog.data)
            is MainDialog.ExVanStop -> {
                buildMessage(dialog.id, getString(R.string.ex_van_stop_use_question, dialog.documents))
                    .setButtons(getString(R.string.ok), getString(R.string.cancel))
                    .build()
            }
            is MainDialog.ExVanStopMessage -> {
                buildMessage(dialog.id, getString(R.string.ex_van_stop_use_message))
                    .setButtons(getString(R.string.ok), getString(R.string.cancel))
                    .build()
            }
            is MainDialog.PlanDaySelection -> PlanDayPickerDialog.newInstance(dialog.id, dialog.year, dialog.month, dialog.day)
            is MainDialog.SyncStartWarning -> {
                buildMessage(dialog.id, getString(R.string.pending_jobs_warning))
                    .setButtons(getString(R.string.ok), getString(R.string.cancel), null)
                    .build()
            }
        }
        // Dialogs built through the generic builders may have no arguments yet. The id is stored
        // so that the next call can recognise this dialog by comparing ids.
        if(dialogFragment.arguments == null) {
            dialogFragment.arguments = Bundle()
        }
        dialogFragment.arguments!!.putInt(DIALOG, dialog.id)
        dialogFragment.show(supportFragmentManager, DIALOG)
    }

    /**
     * Shows, updates or dismisses the dialog tagged "sync_progress" based on whether data and a
     * dialog exist. Null data with no dialog shown does nothing.
     */
    private fun updateSyncDialog(data: List<SyncProgress>?) {
        val existing = supportFragmentManager.findFragmentByTag("sync_progress") as? SyncProgressDialog
        if (data==null && existing!=null) {
            existing.dismiss()
        } else if (data!=null && existing==null) {
            SyncProgressDialog.newInstance(data)
                    .show(supportFragmentManager, "sync_progress")
        } else if (data!=null && existing!=null) {
            existing.updateProgress(data)
        }
    }

    /**
     * Disabled hides the ex-van item. Started shows the stop icon and title and reveals the report
     * item. Any other state shows the truck icon and the start title and hides the report. Null is
     * ignored. After each change, the drawer menu and the fragment's FAB actions are refreshed.
     */
    private fun updateExVanState(state: ExVanState?) {
        if (state!=null) {
            exVanMenuItem?.setVisible(state != ExVanState.Disabled)
            exVanMenuItem?.setIcon(if (state == ExVanState.Started) R.drawable.ic_stop_circle_outline else R.drawable.ic_truck)
            exVanMenuItem?.setTitle(if (state == ExVanState.Started) R.string.ex_van_stop_use else R.string.ex_van_start_use)
            exVanReportItem?.setVisible(state == ExVanState.Started)
            drawerFragment.refreshMenu()
            mainFragment?.refreshFabActions()
        }
    }

    override fun onPermissionButtonClicked() {
        // REQUIRES_LOCATION_PERMISSION (233) must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), WeatherLocationHandler.REQUIRES_LOCATION_PERMISSION)
    }

    /**
     * Only one permission is requested, so only the first result is checked. On a grant, location
     * tracking is initialised and the permission prompt in the weather view is hidden. A denial
     * changes nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == WeatherLocationHandler.REQUIRES_LOCATION_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mainFragment?.locationHandler?.initialize()
                mainFragment?.weatherInfoView?.setRequiresPermissions(false)
            }
        }
    }

    /**
     * BaseActivity.exitApp decides whether this press really leaves. If not, a toast tells the
     * user to tap again.
     */
    override fun onBackPressed() {
        if (BaseActivity.exitApp()) {
            super.onBackPressed()
        } else {
            SFA.showToast(R.string.tap_to_exit, Toast.LENGTH_SHORT)
        }
    }

    override fun dialogFinished(dialog: Dialog?, dialogTag: Int, buttonId: Int, data: Bundle?): Boolean {
        // The dialog's result bundle is turned into a map, with an empty map when there is no
        // data. The view model's answer tells the caller whether the result was handled.
        return vm.mainDialogFinished(dialogTag, buttonId.toMainDialogResponse, data?.keySet()?.map{ it to data.get(it) }?.toMap()?:emptyMap())
    }

    /**
     * Called by the uploader started in startUpload once the upload succeeds, so that widgets show
     * the uploaded state.
     */
    override fun onUploadSuccess(jsonReply: List<String>) {
        mainFragment?.refreshUI()
    }

    override fun onUploadError(errorMessage: String?, errors: List<String>?) {
        // do nothing
    }

    override fun startSync() {
        vm.startSync()
    }

    override fun startUpload() {
        // The view model is told before the serial uploader starts. This activity is passed to it
        // and receives the result through onUploadSuccess or onUploadError.
        vm.startUpload()
        SerialSyncUploader.newInstance(this).uploadAllChanges()
    }

    override fun showDownloadDetails() {
        vm.showDownloadDetails()
    }

    override fun checkPendingJobs() {
        vm.checkPendingJobs()
    }

    override fun showPendingDetails() {
        vm.showPendingDetails()
    }

    override fun showUploadDetails() {
        vm.showUploadDetails()
    }

    override fun downloadImages() {
        vm.downloadImages()
    }

    override fun dashboardCancelled() {
        vm.dashboardClosed()
    }

    override fun cancelSync() {
        vm.cancelSync()
    }

    override fun retry(id: UUID) {
        // Forwards the id of the sync item the user chose to retry.
        vm.retrySync(id)
    }

    override fun onDateSelected(year: Int?, month: Int?, day: Int?) {
        vm.planDaySelected(year, month, day)
    }

    /**
     * Called while the user is still choosing, before saving. The view model can then refresh the
     * dependent site and warehouse lists, which return through a CompanyChoose update.
     */
    override fun selectedCompanyChanges(companyId: UUID?, siteId: UUID?, warehouseId: UUID?) {
        vm.companyDataSelected(companyId, siteId, warehouseId)
    }

    override fun saveCompanyChanges(companyId: UUID?, siteId: UUID?, warehouseId: UUID?) {
        vm.saveCompanySelections(companyId, siteId, warehouseId)
    }

    override fun discardCompanyChanges() {
        vm.discardCompanySelections()
    }

    /**
     * This screen offers no context actions.
     */
    override fun getCommandActions(): ArrayList<ContextAction>? {
        return null
    }
}
