/*
 * Runs the main screen: it builds the drawer and the toolbar menu, then mirrors MainViewModel
 * state into the views by observing its live values and redrawing the drawer header, the main
 * fragment, the ex-van and shift menu items and the dialogs. Input flows the other way: menu taps,
 * dialog buttons, sync, company and day-picker dialog callbacks, upload results and speech
 * recognition results are passed to the view model. The view model answers with new state or with
 * ScreenCommand objects, which executeCommand turns into dialogs, speech listening or activity
 * starts. The options menu reference is kept so that menu updates arriving before the menu exists
 * are skipped, and the preparingMenu flag stops the menu refresh from looping.
 */
package gr.dorbeno.sfa.activities.main

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreActivity
import gr.dorbeno.sfa.activities.main.adapters.MainMenuAdapter
import gr.dorbeno.sfa.activities.main.commands.MainScreenCommand
import gr.dorbeno.sfa.activities.main.dialogs.ChooseCompanyDialog
import gr.dorbeno.sfa.activities.main.dialogs.DayPickerDialog
import gr.dorbeno.sfa.activities.main.dialogs.SyncDashboardDialog
import gr.dorbeno.sfa.activities.main.dialogs.SyncProgressDialog
import gr.dorbeno.sfa.activities.main.fragments.MainFragment
import gr.dorbeno.sfa.activities.main.model.CalendarActivityType
import gr.dorbeno.sfa.activities.main.model.ExVanState
import gr.dorbeno.sfa.activities.main.model.MainDialog
import gr.dorbeno.sfa.activities.main.model.MainMenuInfo
import gr.dorbeno.sfa.activities.main.model.MainWidget
import gr.dorbeno.sfa.activities.main.model.ShiftState
import gr.dorbeno.sfa.activities.main.model.toMainDialogResponse
import gr.dorbeno.sfa.activities.main.viewmodels.MainViewModel
import gr.dorbeno.sfa.activities.shifts.fragments.ShiftDialog
import gr.dorbeno.sfa.activities.sync.SyncActivity
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.customview.CustomDashboardViewDefinition
import gr.dorbeno.sfa.service.sync_old.SyncProgress
import gr.dorbeno.sfa.sync.SyncUploader
import gr.dorbeno.sfa.sync.upload.SerialSyncUploader
import gr.dorbeno.sfa.ui.dialog.GenericDialog
import gr.dorbeno.sfa.ui.dialog.GenericDialogExtensions
import gr.dorbeno.sfa.ui.dialog.GenericListDialog
import gr.dorbeno.sfa.utils.log.LogCat
import java.util.UUID

/**
 * Main screen with the navigation drawer menu, the ex-van and work shift menu actions,
 * the sync/company dialogs and voice commands.
 */
class MainActivity : CoreActivity<MainViewModel>(),
		SyncUploader.UploadListener,
		SyncDashboardDialog.SyncDashboardDialogParent,
		SyncProgressDialog.SyncProgressDialogParent,
		ChooseCompanyDialog.ChooseCompanyDialogParent,
		DayPickerDialog.PlanDayPickerDialogParent,
		GenericListDialog.GenericListListener<CalendarActivityType>,
		RecognitionListener {

	override val layout: Int = R.layout.activity_main
	override val vmClass: Class<MainViewModel> = MainViewModel::class.java
	private lateinit var drawerToggle: ActionBarDrawerToggle
	/**
	 * Created on first access, which is setUpListeners, where this activity becomes its listener;
	 * onDestroy releases it.
	 */
	private val recognizer by lazy { SpeechRecognizer.createSpeechRecognizer(this) }

	/**
	 * Set in onCreateOptionsMenu and null until then; while it is null, updateExVanState and
	 * updateShiftState return early, and onPrepareOptionsMenu applies the current state later.
	 */
	private var menu: Menu? = null

	/**
	 * True only while onPrepareOptionsMenu reapplies state, so that updateExVanState does not call
	 * invalidateOptionsMenu again during that pass.
	 */
	private var preparingMenu = false

	/**
	 * Views are looked up on first access, so they must not be read before the activity layout is
	 * set.
	 */
	private val drawer by lazy { findViewById<DrawerLayout>(R.id.drawer) }
	private val loading by lazy { findViewById<View>(R.id.loading) }

	private val headerImage by lazy { findViewById<CircleImageView>(R.id.drawer_user_image) }
	private val headerName by lazy { findViewById<TextView>(R.id.drawer_full_name) }
	private val headerUser by lazy { findViewById<TextView>(R.id.drawer_username) }
	private val headerCompany by lazy { findViewById<TextView>(R.id.drawer_company) }
	private val headerMenu by lazy { findViewById<RecyclerView>(R.id.drawer_menu) }

	/**
	 * Updated by updateMainFragment each time the map flag is observed, whether the fragment was
	 * reused or newly created.
	 */
	private var mainFragment: MainFragment? = null

	/**
	 * Lazy, so vm is available when the adapter is built; the drawer list and the menu observer
	 * share this one instance.
	 */
	private val menuAdapter by lazy { MainMenuAdapter(MainActivityMenuAdapterClosure2x1(vm)) }

	/**
	 * Builds the toggle before setUpListeners adds it to the drawer; syncState makes the home icon
	 * match the drawer's current open or closed state.
	 */
	override fun initializeView(state: Bundle?) {
		drawerToggle = ActionBarDrawerToggle(
			this,
			drawer,
			R.string.open_drawer,
			R.string.close_drawer
		)

		supportActionBar?.apply {
			setDisplayHomeAsUpEnabled(true)
			setDisplayShowHomeEnabled(true)
			setTitle(R.string.app_name)
		}

		drawerToggle.syncState()

		headerMenu.adapter = menuAdapter

	}

	/**
	 * Each observer maps one view model value to one view update, so the screen is redrawn from
	 * view model state rather than from local fields.
	 */
	override fun setUpObservers(viewModel: MainViewModel) {
		observe(viewModel.menu, MainActivitySetUpObserversClosure(menuAdapter))
		// The loading flag also blocks menu actions in executeMenuItem.
		observe(viewModel.loading) { loading.visibility = if (it) View.VISIBLE else View.GONE }
		observe(viewModel.map, ::updateMainFragment)
		observe(viewModel.menuInfo, ::updateMainMenuInfo)
		observe(viewModel.exVanState, ::updateExVanState)
		observe(viewModel.mainDialog, ::updateMainDialog)
		observe(viewModel.syncProgress, ::updateSyncDialog)
		observe(vm.shiftState, ::updateShiftState)

	}

	/**
	 * Tapping the header picture asks the view model to restart the application, and tapping the
	 * company text starts company selection.
	 */
	override fun setUpListeners() {
		drawer.addDrawerListener(drawerToggle)

		headerImage.setOnClickListener { vm.restartApplication() }

		headerCompany.setOnClickListener { vm.selectCompany() }

		recognizer.setRecognitionListener(this)
	}

	/**
	 * Each inflated title is replaced by the result of getString for that title text, and the menu
	 * is kept so later state updates can change its items.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.main, menu)
		this.menu = menu

		for (i in 0 until menu.size()) {
			val item = menu.getItem(i)
			item.title = this.getString(item.title.toString())
		}

		return true
	}

	/**
	 * Reapplies the current ex-van and shift state every time the menu is prepared, including
	 * after invalidateOptionsMenu; the flag around the calls keeps updateExVanState from
	 * invalidating the menu again.
	 */
	override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
		preparingMenu = true
		updateExVanState(vm.exVanState.value)
		updateShiftState(vm.shiftState.value)
		preparingMenu = false
		return super.onPrepareOptionsMenu(menu)
	}

	/**
	 * Back is routed to the view model; the default back action only runs when it sends
	 * MainScreenCommand.Back.
	 */
	override fun onBackPressed() {
		vm.backPressed()
	}

	companion object {

		private const val TAG = "MainActivity"
		/**
		 * Used both as the fragment tag of view-model dialogs and as the argument key that holds
		 * the dialog id compared in updateMainDialog.
		 */
		private const val DIALOG = "MainActivity_dialog"
		/**
		 * Dialog id of the unsent-documents message, handled directly in dialogFinished instead of
		 * by the view model.
		 */
		private const val EXVAN_UNSENT = 1021
		/**
		 * Request code that makes onActivityResult resume the view model when a started screen
		 * returns.
		 */
		private const val OPEN_NEW_ACTIVITY = 10210
		private const val SHIFT_DIALOG_ID = 28133
		private const val WAITING_DIALOG_ID = 9290

		fun getIntent(context: Context) = Intent(context, MainActivity::class.java)
	}

	/**
	 * Intents whose component class name starts with the app package are started for a result, so
	 * the view model resumes on return; intents without a component, or aimed at other packages,
	 * start normally. StartSync's SyncActivity intent goes through here too.
	 */
	override fun startActivity(intent: Intent) {
		intent.component?.className?.startsWith("gr.dorbeno.sfa")?.let {
			if (it) {
				super.startActivityForResult(intent, OPEN_NEW_ACTIVITY)
				return
			}
		}

		super.startActivity(intent)
	}

	/**
	 * Only returns from OPEN_NEW_ACTIVITY resume the view model; result code and data are not
	 * inspected.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		if (requestCode == OPEN_NEW_ACTIVITY) {
			vm.resume()
		}
	}

	override fun onPause() {
		super.onPause()
		vm.pause()
	}

	/**
	 * The drawer listener is removed and the recognizer destroyed here, pairing with
	 * setUpListeners.
	 */
	override fun onDestroy() {
		super.onDestroy()
		drawer.removeDrawerListener(drawerToggle)
		vm.activityDestroyed()

		recognizer.destroy()
	}

	/**
	 * While loading, every tap is reported as handled but does nothing; the drawer toggle gets the
	 * next chance so the home button opens the drawer, and ids not listed return false.
	 */
	override fun executeMenuItem(item: MenuItem): Boolean {

		if (vm.loading.value == true) return true
		if (drawerToggle.onOptionsItemSelected(item)) return true

		when (item.itemId) {
			R.id.action_sync -> vm.showSyncDashboardDialog()
			R.id.action_ex_van -> vm.toggleExVan()
			R.id.action_ex_van_register_transfer -> vm.actExVanRegisterTransfer()
			R.id.action_ex_van_online_report -> vm.actExVanOnlineReport()
			R.id.action_ex_van_report -> vm.showExVanReport()
			R.id.action_settings -> vm.showSettings()
			R.id.action_calendar -> vm.showCalendar()
			R.id.action_work_shift -> vm.showWorkShift()
			R.id.action_plan_appointments_no_routes -> vm.showPlanAppointments()
			else -> return false
		}
		return true
	}

	/**
	 * Returns true for each command type listed here and false for any other.
	 */
	override fun executeCommand(cmd: ScreenCommand): Boolean {
		if (cmd is MainScreenCommand.Back) {
			// Back command from the view model falls through to the default back handling
			super.onBackPressed()
		} else if (cmd is MainScreenCommand.ShowWorkShiftDialog) {
			ShiftDialog.show(supportFragmentManager, SHIFT_DIALOG_ID)
		} else if (cmd is MainScreenCommand.ShowEvents) {
			showEventsDialog(cmd.def, cmd.executeAction, cmd.action, cmd.cursorRow)
		} else if (cmd is MainScreenCommand.ShowWaiting) {
			// Only one waiting dialog is shown at a time; a repeated ShowWaiting while it is on
			// screen is ignored.
			if (GenericDialogExtensions.getDialogFrom(supportFragmentManager, WAITING_DIALOG_ID) == null) {
				val buildMessage = GenericDialogExtensions.buildMessage(
					WAITING_DIALOG_ID,
					"\n<div style=\"text-align: center;\"><h1>${getString("Αναμονή απάντησης")}</h1></div>"
				)

				// With cancel allowed, only a negative button is added and the dialog is made
				// non-cancelable, so cancelling goes through that button and the WAITING_DIALOG_ID
				// branch of dialogFinished.
				if (cmd.allowCancel) {
					buildMessage.setButtons(null, getString("Ακύρωση"))
						.setCancelable(false)
				} else {
					buildMessage.setButtons(false)
				}

				buildMessage.show(this)

			}
		} else if (cmd is MainScreenCommand.DismissWaiting) {
			GenericDialogExtensions.getDialogFrom(supportFragmentManager, WAITING_DIALOG_ID)
				?.dismiss()
		} else if (cmd is MainScreenCommand.StartRecording) {
			// Asks for at most two free-form results in the language given by the command; results
			// arrive in onPartialResults and onResults.
			recognizer.startListening(
				Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
					.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
					.putExtra(RecognizerIntent.EXTRA_LANGUAGE, cmd.language)
					.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2)
			)
		} else if (cmd is MainScreenCommand.SelectActivityType) {
			showCalendarActivityTypeSelectionDialog(cmd.activityTypes, cmd.minuteOfDay)
		} else if (cmd is MainScreenCommand.StartSync) {
			// Goes through the overridden startActivity, so SyncActivity is started for a result
			// and the view model resumes when it returns.
			startActivity(SyncActivity.getIntent(this, cmd.upload))
		} else return false

		return true
	}

	override fun dialogFinished(dialog: Dialog?, id: Int, which: Int, payload: Bundle?): Boolean {
		// Dialogs not handled here are forwarded to the view model with the button and payload data

		if (id == EXVAN_UNSENT) {
			// Only the neutral button acts, opening the unsent documents; every button still
			// counts as handled.
			if (which == DialogInterface.BUTTON_NEUTRAL) vm.showUnsentDocuments()
			return true
		}

		if (id == SHIFT_DIALOG_ID) {
			// Only the positive button reports a shift change; any outcome counts as handled.
			if (which == DialogInterface.BUTTON_POSITIVE) vm.workShiftChanged()
			return true
		}

		if (id == WAITING_DIALOG_ID) {
			LogCat.log(MainActivityDialogFinishedClosure(which))
			// A which value of 0 is treated the same as the negative button.
			if (which == DialogInterface.BUTTON_NEGATIVE || which == 0) {
				vm.cancelWaitReport()
			}
			return true
		}


		// The bundle is flattened into a map so the view model gets plain values; a null payload
		// becomes an empty map.
		val data = if (payload == null) emptyMap<String, Any?>() else
			payload.keySet().associateWith { payload.get(it) }

		// The button is converted with toMainDialogResponse, and the view model's result decides
		// whether the event counts as handled.
		return vm.mainDialogFinished(
			id,
			which.toMainDialogResponse,
			data
		)
	}

	/**
	 * The minute of day travels in the dialog payload and is read back in itemClicked, since the
	 * list dialog reports only the picked item and that payload.
	 */
	private fun showCalendarActivityTypeSelectionDialog(activityTypes: List<CalendarActivityType>,
	                                                    minuteOfDay: Int) {
		val payload = bundleOf("ACTIVITY_MINUTE_OF_DAY" to minuteOfDay)

		GenericListDialog.newInstance(
			activityTypes,
			false,
			getString("Επιλογή τύπου δραστηριότητας"),
			null,
			payload
		).show(supportFragmentManager, "select_activity_type")

	}

	/**
	 * The three buttons start the appointments, requests and tasks actions, each with the same
	 * definition, action and row passed in by the command.
	 */
	private fun showEventsDialog(def: CustomDashboardViewDefinition,
	                             executeAction: String,
	                             action: ContextAction,
	                             cursorRow: CursorRow) {
		val builder = AlertDialog.Builder(this)
		val buttonsRow =
				layoutInflater.inflate(gr.dorbeno.sfa.R.layout.three_buttons_row, null)
		builder.setView(buttonsRow)
		builder.setTitle(getString("Επιλέξτε ένα γεγονός"))
		val firstButton = buttonsRow.findViewById<View>(gr.dorbeno.sfa.R.id.firstButton) as Button
		val secondButton = buttonsRow.findViewById<View>(gr.dorbeno.sfa.R.id.secondButton) as Button
		val thirdButton = buttonsRow.findViewById<View>(gr.dorbeno.sfa.R.id.thirdButton) as Button
		firstButton.text = getString("Συναντήσεις")
		firstButton.setOnClickListener {
			vm.startActionAppoints(
				def,
				executeAction,
				action,
				cursorRow
			)
		}
		secondButton.text = getString("Αιτήματα")
		secondButton.setOnClickListener {
			vm.startActionRequests(
				def,
				executeAction,
				action,
				cursorRow
			)
		}
		thirdButton.text = getString("Εργασίες")
		thirdButton.setOnClickListener {
			vm.startActionTasks(
				def,
				executeAction,
				action,
				cursorRow
			)
		}
		builder.create().show()
	}

	/**
	 * Reuses the tagged fragment when its map mode matches; otherwise it replaces the content. For
	 * example, a fragment with hasMap false and withMap true is replaced by a new map fragment,
	 * while after recreation a matching fragment is found by tag and kept.
	 */
	private fun updateMainFragment(withMap: Boolean) {
		var fragment = supportFragmentManager
				.findFragmentByTag("MainFragment") as? MainFragment

		if (fragment == null || fragment.hasMap != withMap) {
			fragment = MainFragment.newInstance(withMap)
			supportFragmentManager.beginTransaction()
					.replace(R.id.content, fragment, "MainFragment")
					.commit()
		}

		mainFragment = fragment
	}

	/**
	 * The user image arrives as Base64 text and is decoded to a bitmap; when userImage is null,
	 * the header keeps whatever image it already shows.
	 */
	private fun updateMainMenuInfo(info: MainMenuInfo) {

		headerCompany.text = info.company
		headerName.text = info.name
		headerUser.text = info.userName

		info.userImage?.let {
			val bytes = Base64.decode(it, Base64.DEFAULT)
			val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
			val scaled = Bitmap.createScaledBitmap(
				bitmap,
				bitmap.width,
				bitmap.height,
				false
			)
			headerImage.setImageBitmap(scaled)
		}

	}

	/**
	 * Does nothing until both the menu and a state exist; onPrepareOptionsMenu applies the state
	 * once the menu is there.
	 */
	private fun updateExVanState(exVanState: ExVanState?) {
		if (menu == null || exVanState == null) return

		menu?.let { menu ->
			val vanItem = menu.findItem(R.id.action_ex_van)

			vanItem?.let {

				// Disabled greys the item out but leaves it visible; any Started subtype switches
				// it to the stop icon and the end title.
				it.isEnabled = exVanState != ExVanState.Disabled
				val isStarted = exVanState is ExVanState.Started

				it.setIcon(
					if (isStarted) R.drawable.ic_stop_circle_outline
					else R.drawable.ic_truck
				)

				it.title = if (isStarted) getString("Λήξη Χρήσης")
				else getString("Έναρξη Χρήσης")
			}

			val vanReportItem = menu.findItem(R.id.action_ex_van_report)

			vanReportItem?.let {
				it.isVisible = exVanState is ExVanState.Started
			}

			val vanOnlineReport = menu.findItem(R.id.action_ex_van_online_report)

			vanOnlineReport?.let {
				// Only the four NotStarted report states have an icon. For example, ReportWaiting
				// shows the item with the waiting icon, while any Started state or other value
				// hides it.
				val drawable = when (exVanState) {
					ExVanState.NotStarted.ReportReady -> R.drawable.ic_assignment
					ExVanState.NotStarted.ReportWaiting -> R.drawable.ic_assignment_waiting
					ExVanState.NotStarted.ReportError -> R.drawable.ic_assignment_late
					ExVanState.NotStarted.ReportSuccess -> R.drawable.ic_assignment_turned_in
					else -> null
				}

				it.isVisible = exVanState !is ExVanState.Started
						&& exVanState != ExVanState.Disabled
						&& drawable != null


				if (drawable != null) {
					it.setIcon(drawable)
				}
			}


			val vanTransferItem = menu.findItem(R.id.action_ex_van_register_transfer)

			vanTransferItem?.let {
				// Only three Started subtypes have an icon. For example, TransferError shows the
				// item with the late icon, and every state that is not Started hides it.
				val drawable = when (exVanState) {
					ExVanState.Started.NoTransfer -> R.drawable.ic_assignment_upload
					ExVanState.Started.TransferSent -> R.drawable.ic_assignment_turned_in
					ExVanState.Started.TransferError -> R.drawable.ic_assignment_late
					else -> null
				}

				it.isVisible = exVanState is ExVanState.Started && drawable != null

				if (drawable != null) {
					it.setIcon(drawable)
				}
			}

			// This call leads to onPrepareOptionsMenu, which calls this method again; during that
			// pass the call is skipped, so the menu is rebuilt only once.
			if (!preparingMenu) invalidateOptionsMenu()
		}
	}

	/**
	 * Disabled hides the shift item, and any other non-null state shows it; only Started switches
	 * it to the stop icon and the end title.
	 */
	private fun updateShiftState(shiftState: ShiftState?) {

		if (shiftState == null || menu == null) return

		menu?.let { menu ->

			val shiftItem = menu.findItem(R.id.action_work_shift)

			shiftItem?.let {
				val isStarted = shiftState == ShiftState.Started
				it.isVisible = shiftState != ShiftState.Disabled
				it.setIcon(if (isStarted) R.drawable.ic_work_off else R.drawable.ic_work)

				it.title = if (isStarted) getString("Λήξη βάρδιας")
				else getString("Έναρξη βάρδιας")
			}
		}

	}

	/**
	 * A null dialog dismisses every DialogFragment in the fragment manager, not only the one
	 * tagged DIALOG.
	 */
	private fun updateMainDialog(dialog: MainDialog?) {
		LogCat.log(MainActivityUpdateMainDialogClosure(dialog))

		if (dialog == null) {
			supportFragmentManager.fragments.forEach {
				if (it is DialogFragment) it.dismiss()
			}
			return
		}

		// The dialog tagged DIALOG carries its id in its arguments; a new dialog is built only
		// when none is shown or the id differs, and the same id leads to an in-place update.
		var frag = supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
			.firstOrNull { it.tag == DIALOG }

		val shownDialogId = frag?.arguments?.getInt(DIALOG)

		if (frag == null || shownDialogId == null || shownDialogId != dialog.id) {

			frag?.dismiss()

			frag = when (dialog) {
				is MainDialog.SyncDashboard -> SyncDashboardDialog.newInstance(dialog.data)
				is MainDialog.ExVanStopMessage,
				MainDialog.SchemaWarning,
				is MainDialog.SyncCancelWarning,
				is MainDialog.ExVanStop -> GenericDialogExtensions.buildMessage(
					dialog.id,
					when (dialog) {
						is MainDialog.ExVanStop ->
							getString("Έχετε %s παραστατικά σε αυτή τη χρήση, θέλετε σίγουρα να την κλείσετε;",
								dialog.documents.toString())
						is MainDialog.ExVanStopMessage ->
							getString(
								"Το κλείσιμο ημέρας επιφέρει τη διαγραφή των αθροιστών που τηρούνται" +
										" για τη διαχείριση των συναλλαγών που πραγματοποιήθηκαν στη συσκευή" +
										" κατά τη διάρκεια της xVan ημέρας. Το εκ νέου άνοιγμα ημέρας προϋποθέτει" +
										" την εκτέλεση όλης της διαδικασίας έκδοσης ΣΔΑ & ΣΔΕ στο back office και" +
										" συγχρονισμού των στοιχείων στη συσκευή. Θέλετε να συνεχίσετε με το κλείσιμο ημέρας;"
							)
						MainDialog.SchemaWarning ->
							getString(
								"Απαιτείται συγχρονισμός εξαιτίας αλλαγών στο σχήμα της βάσης δεδομένων." +
										" Θέλετε να ολοκληρωθεί η εργασία;"
							)
						is MainDialog.SyncCancelWarning ->
							getString("Η λήψη δεν έχει ολοκληρωθεί. Θέλετε να σταματήσει η διαδικασία;")

						else -> throw KotlinNullPointerException()
					}
				).setButtons(
					getString("OK"),
					getString("Ακύρωση")
				).build()

				is MainDialog.CompanyChoose -> ChooseCompanyDialog.newInstance(dialog.data)
				is MainDialog.DaySelection -> DayPickerDialog.newInstance(
					dialog.id, dialog.year, dialog.month, dialog.day, dialog.widget.value
				)
				is MainDialog.ExVanUnsent -> GenericDialogExtensions.buildMessage(
					EXVAN_UNSENT,
					getString("Δεν μπορείτε να κλείσετε τη χρήση ενώ έχετε παραστατικά που δεν έχουν κλείσει")
				).setButtons(
					getString("OK"),
					null,
					getString("ΛΙΣΤΑ ΠΑΡΑΣΤΑΤΙΚΩΝ")
				).build()
				is MainDialog.SyncStartWarning -> {
					GenericDialogExtensions.buildMessage(
						dialog.id,
						getString(
							"Υπάρχουν ανοιχτά έγγραφα που δεν έχουν αποσταλεί.\n" +
									"Θα μεταφερθούν στη νέα βάση δεδομένων μετά την ολοκλήρωση.\n" +
									"Θέλετε να συνεχίσετε;"
						)
					).setButtons(
						getString("OK"),
						getString("Ακύρωση"),
						null
					).build()
				}
				is MainDialog.ImageDownload -> GenericDialogExtensions.buildProgress(
					dialog.id,
					false,
					dialog.title
				).build()
				is MainDialog.SyncSummary -> GenericDialogExtensions
					.buildMessage(
						dialog.id, dialog.summary
					)
					.setData(Bundle().apply {
						putBoolean("main_view_model_data", dialog.fromFinished)
					})
					.setButtons(
						getString("OK"),
						null,
						getString("Μοιραστείτε")
					).build()
			}

			// The id is stored in the arguments so the next call can recognise the dialog,
			// including after the activity is recreated.
			if (frag.arguments == null) frag.arguments = Bundle()

			frag.requireArguments().putInt(DIALOG, dialog.id)

			frag.show(supportFragmentManager, DIALOG)

		} else {

			// Only these three types are refreshed in place; for any other type, the same id again
			// leaves the shown dialog unchanged.
			if (dialog is MainDialog.SyncDashboard) {
				(frag as SyncDashboardDialog).updateData(dialog.data)
			} else if (dialog is MainDialog.ImageDownload) {
				GenericDialogExtensions.updateProgress(
					frag as GenericDialog, dialog.title, dialog.progress
				)
			} else if (dialog is MainDialog.CompanyChoose) {
				(frag as ChooseCompanyDialog).updateData(dialog.data)
			}
		}
	}

	/**
	 * Data drives the dialog's life: null with a dialog dismisses it, data without a dialog
	 * creates it, data with a dialog updates it, and null with no dialog does nothing.
	 */
	private fun updateSyncDialog(data: List<SyncProgress>?) {
		val dialog = supportFragmentManager.findFragmentByTag("sync_progress") as? SyncProgressDialog
		if (data == null && dialog != null) { // dismiss
			dialog.dismiss()
		} else if (data != null && dialog == null) { // create
			SyncProgressDialog.newInstance(data).show(supportFragmentManager, "sync_progress")
		} else if (data != null && dialog != null) { // update
			dialog.updateProgress(data)
		}
	}

	/**
	 * Only a non-null message reaches the view model; the list of errors is not used.
	 */
	override fun onUploadError(errorMessage: String?, errors: List<String>?) {
		errorMessage?.let { vm.syncError(it) }
	}

	/**
	 * Success is reported as finished whatever the reply contains.
	 */
	override fun onUploadSuccess(jsonReply: List<String>?) {
		vm.syncFinished(true)
	}

	override fun startSync() {
		vm.startSync()
	}

	/**
	 * The view model gets the first chance; when it returns false, a SerialSyncUploader runs here
	 * and reports back through onUploadError and onUploadSuccess.
	 */
	override fun startUpload() {
		if (!vm.startUpload()) {
			SerialSyncUploader.newInstance(this).setUploadListener(this)
				.uploadAllChanges()
		}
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

	override fun downloadSettings() {
		vm.downloadSettings()
	}

	override fun dashboardCancelled() {
		vm.dashboardClosed()
	}

	override fun cancelSync() {
		vm.cancelSync()
	}

	override fun retry(id: UUID) {
		vm.retrySync(id)
	}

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
	 * The type is the widget value that updateMainDialog passed when it built the DayPickerDialog,
	 * converted back with MainWidget.fromValue.
	 */
	override fun onDateSelected(year: Int?, month: Int?, day: Int?, type: Int?) {
		vm.daySelected(year, month, day, MainWidget.fromValue(type))
	}

	/**
	 * This and the other empty recognizer callbacks are required by RecognitionListener and take
	 * no action.
	 */
	override fun onBeginningOfSpeech() {

	}

	override fun onBufferReceived(buffer: ByteArray?) {

	}

	override fun onEndOfSpeech() {

	}

	override fun onError(error: Int) {

	}

	override fun onEvent(eventType: Int, params: Bundle?) {

	}

	/**
	 * Partial results are passed on as well as final ones, so the view model can receive the same
	 * phrase more than once.
	 */
	override fun onPartialResults(partialResults: Bundle?) {
		if (partialResults == null) return

		partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.let {
			vm.newVoiceCommands(it)
		}
	}

	override fun onReadyForSpeech(params: Bundle?) {

	}

	override fun onResults(results: Bundle?) {
		if (results == null) return

		results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.let {
			vm.newVoiceCommands(it)
		}
	}

	override fun onRmsChanged(rmsdB: Float) {

	}

	override fun searchChanged(text: String, payload: Bundle?) {

	}

	/**
	 * The minute of day comes from the payload set in showCalendarActivityTypeSelectionDialog.
	 */
	override fun itemClicked(item: CalendarActivityType, payload: Bundle?) {
		vm.createNewActivityFromCalendar(item, payload.getDataFromPayload())
	}

	/**
	 * A missing payload or a missing key both give -1.
	 */
	private fun Bundle?.getDataFromPayload(): Int = this?.getInt(
		"ACTIVITY_MINUTE_OF_DAY",
		-1
	) ?: -1

}
