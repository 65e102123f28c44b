/*
 * Base for screens that applies the application's current theme before creation and recreates
 * itself when that theme has changed. While resumed it registers itself as the process-wide
 * current activity. It routes permission, barcode, dialog, login and error callbacks to
 * overridable hooks. A source id travels in the intent extras between requestPermission and
 * onRequestPermissionsResult, and in the scan payload for barcodes, so subclasses can tell which
 * request a result belongs to. inflateScreenActions turns getCommandActions into menu items kept
 * in menuItemActions, which the multi-selection toggle and the menu lookups read later, and
 * user-facing text goes through the lazily built translator.
 */
package gr.dorbeno.sfa.screens.base

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.activities.scan.dialogs.ScanDialog
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.auth.AuthFunctionality
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.modules.translations.Translator
import gr.dorbeno.sfa.screens.base.functionalities.ErrorReceiverFunctionality
import gr.dorbeno.sfa.screens.base.functionalities.FunctionalityManager
import gr.dorbeno.sfa.screens.base.functionalities.loading.LoadingIndicationFunctionality
import gr.dorbeno.sfa.screens.base.functionalities.loading.LoadingIndicationHandler
import gr.dorbeno.sfa.screens.list.picking.PickingManager
import gr.dorbeno.sfa.ui.dialog.DialogFinishedListener
import gr.dorbeno.sfa.ui.dialog.GenericDialog
import gr.dorbeno.sfa.ui.loading.LoadingIndicator
import gr.dorbeno.sfa.ui.utils.IconUtils
import gr.dorbeno.sfa.ui.views.PopupMenu.KeyValueMenu
import gr.dorbeno.sfa.ui.views.PopupMenu.PopupMenuItem
import gr.dorbeno.sfa.utils.getAttrColor
import gr.dorbeno.sfa.utils.isNullOrBlank
import gr.dorbeno.sfa.utils.setCursorDrawableColor
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.withIn
import gr.dorbeno.sfa.utils.async.AsyncThread
import kotlin.jvm.JvmStatic

@Suppress("unused")
abstract class BaseActivity : AppCompatActivity(), ErrorReceiverFunctionality.ErrorListener, LoadingIndicationFunctionality.LoadingStateListener, AuthFunctionality.AuthListener, DialogFinishedListener, ScanDialog.OnScanListener {

	/**
	 * Stays -1 until onCreate records the theme actually applied, so onResume can compare it with
	 * the application's current one.
	 */
	private var currentThemeResId = -1

	/**
	 * func stays null until the first access here, so onResume and onPause skip resuming and
	 * pausing functionalities for screens that never use them.
	 */
	protected val functionalityManager: FunctionalityManager
		get() {
			if (func == null) {
				func = FunctionalityManager(this)
			}
			return func!!
		}

	override fun onCreate(savedInstanceState: Bundle?) {
		currentThemeResId = SFAApplication.currentTheme
		// The theme must be set before super.onCreate so that views created during creation use
		// it.
		setTheme(currentThemeResId)

		super.onCreate(savedInstanceState)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(true)
	}

	override fun onResume() {
		// ShowMessage relies on this field, so each resume makes this screen the target of global
		// messages.
		SFA.Activity = this
		func?.resumeFunctionalities()
		super.onResume()

		// Example: the theme is switched on another screen and the user comes back; the stored id
		// differs, so the activity is rebuilt with the new theme.
		if (currentThemeResId != SFAApplication.currentTheme) {
			//Theme changed, recreate the activity to reflect changes
			recreate()
		}

		resumeFinished()
		Companion.isVisible = true
		(application as? SFAApplication)?.analytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundleOf(FirebaseAnalytics.Param.SCREEN_NAME to "Screen-${title}"))
	}

	protected open fun resumeFinished() {
		// Resets the shared loading indicator with empty text; subclasses that override this
		// without calling super keep whatever loading state was left.
		LoadingIndicator.setLoading("", false)
	}

	override fun onPause() {
		func?.pauseFunctionalities()
		super.onPause()
		Companion.isVisible = false
		// Cleared only if this instance is still the registered one, so another activity that
		// registered itself meanwhile is not unset.
		clearCurrentActivity()
	}

	override fun onDestroy() {
		super.onDestroy()
		clearCurrentActivity()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		val uri = data?.data
		// Only a cancel with no data URI builds an empty cancelled result. Any other result, such
		// as RESULT_OK without data, goes to the picking check, which may close this screen with
		// RESULT_OK too.
		if (uri == null && resultCode == Activity.RESULT_CANCELED) {
			//Nothing was returned: create the returning data manually,
			//to return Activity.RESULT_CANCELED on screen close
			setResult(Activity.RESULT_CANCELED, Intent())
		} else {
			val pm = PickingManager.getInstance()
			if (pm.isPicking && shouldFinishOnActivityResult()) {
				setResult(Activity.RESULT_OK, Intent())
				finish()
			}
		}
	}

	/**
	 * Subclasses return false to stay open after a child result while picking.
	 */
	protected open fun shouldFinishOnActivityResult(): Boolean = true

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Order matters: Up closes the screen, then a submenu popup is tried, and only otherwise
		// is the item id passed to executeMenuAction.
		return if (item.itemId == android.R.id.home) {
			finish()
			true
		} else if(checkShowSubmenu(item.itemId, getCommandActions())) {
			true
		} else {
			executeMenuAction(item.itemId)
		}
	}

	private var toast: Toast? = null

	fun requestPermission(code: Int, sourceId: String, permission: String) {
		// A single extra key holds the source id, so a second request before the first result
		// overwrites the first one's id.
		intent.putExtra(SOURCE_ID, sourceId)
		ActivityCompat.requestPermissions(this, arrayOf(permission), code)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)

		// Results with no stored source id are ignored; the extra is removed so a later result
		// cannot reuse it.
		val sourceId = intent.getStringExtra(SOURCE_ID)
				?: return
		intent.removeExtra(SOURCE_ID)

		val permission = permissions.firstOrNull()
		val result = grantResults.firstOrNull()
		// An interrupted request arrives with empty arrays, so permission is null and
		// gotPermission is not called; a missing grant result counts as not granted.
		gotPermission(requestCode, sourceId, permission ?: return, result == PackageManager.PERMISSION_GRANTED)
	}

	protected open fun gotPermission(code: Int, sourceId: String?, permission: String, received: Boolean) {
	}

	fun requestBarcode(sourceId: String) = requestBarcode(sourceId, false)

	fun requestBarcode(sourceId: String, continuous: Boolean) {
		if (SFAApplication.hasPermission(CAMERA)) {
			// The payload carries the caller's source id back through onBarcodeScan, together with
			// the configured read interval.
			val reader = ScanDialog.newInstance(null, continuous, bundleOf(SOURCE_ID to sourceId, BC_READ_INTERVAL to SFAApplication.dm.bcReadInterval))
			reader.show(supportFragmentManager, "ScanDialog")
		} else {
			// Without camera permission no scan starts, and gotPermission later receives the
			// source id "SCAN_BARCODE", not the caller's sourceId.
			requestPermission(3314, "SCAN_BARCODE", CAMERA)
		}
	}

	/**
	 * Final so every scan is routed by source id; scans without a payload or source id are
	 * dropped.
	 */
	final override fun onBarcodeScan(barcode: String, payload: Bundle?) {
		if (payload != null) {
			val sourceId = payload.getString(SOURCE_ID)
			if (sourceId != null) {
				gotBarcode(sourceId, barcode)
			}
		}
	}

	protected open fun gotBarcode(sourceId: String, barcode: String) {
	}

	override fun onErrorOccurred(message: String?) {
		message?.let { showToast(it) }
	}

	override fun onUserMessage(message: String?) {
		message?.let { showToast(it) }
	}

	override fun onLoadingStateChanged(loading: Boolean) {
		if (loadingHandler == null) {
			// The handler is created once, on the root view group; if there is no root yet the
			// change is ignored and creation is retried on the next change.
			loadingHandler = LoadingIndicationHandler(getRootViewGroup() ?: return)
		}

		loadingHandler?.setLoading(loading)
	}

	override fun onAuthError(error: Exception?): Boolean {
		// Shows a non-cancelable login dialog whose positive button is handled in onDialogFinished
		// by its request id.
		GenericDialog.builder(AUTH_DIALOG_REQUEST_ID)
				.setLayout(R.layout.dialog_login)
				.setButtons(getString("Είσοδος"), null, null)
				.setCancelable(false)
				.show(this)

		return true
	}

	override fun onDialogFinished(dialog: Dialog?, requestId: Int, button: Int, payload: Bundle?): Boolean {
		return when {
			// The positive button of the login dialog starts a login and returns false; every
			// other dialog result goes to the dialogFinished hook.
			button == DialogInterface.BUTTON_POSITIVE && requestId == AUTH_DIALOG_REQUEST_ID && dialog != null -> {
				tryToLogin(dialog)
				false
			}
			else -> dialogFinished(dialog, requestId, button, payload)
		}
	}

	protected open fun dialogFinished(dialog: Dialog?, requestId: Int, button: Int, payload: Bundle?): Boolean {
		return true
	}

	private fun tryToLogin(dialog: Dialog) {
		val dm = SFAApplication.dm
		val username = dialog.findViewById<EditText>(R.id.login_dialog_username_text)
		val password = dialog.findViewById<EditText>(R.id.login_dialog_password_text)

		// The cast assumes the login dialog is an AlertDialog. The button and both fields are
		// disabled before the background login, so input cannot change while it runs.
		val okButton = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
		okButton.isEnabled = false
		username.isEnabled = false
		password.isEnabled = false

		AsyncThread.Start(BaseActivityTryToLoginClosure(dm, username, password, dialog, okButton))
	}

	private fun clearCurrentActivity() {
		if (SFA.Activity === this) {
			SFA.Activity = null
		}
	}

	/**
	 * Default handles nothing and returns false; subclasses map item ids to work.
	 */
	protected open fun executeMenuAction(itemID: Int, data: CursorRow? = null, vararg params: String): Boolean = false

	fun executeMenuAction(actionName: String, data: CursorRow?): Boolean {
		// The first action with a matching name wins, and its id is run with an empty string as
		// the only parameter.
		return getCommandActions()?.firstOrNull { it.actionName == actionName }?.let {
			executeMenuAction(it.id, data, "")
		} ?: false
	}

	/**
	 * The public overload defaults to a long toast and sends the text through the translator.
	 */
	fun showToast(text: String, duration: Int = Toast.LENGTH_LONG) = showToast(text, duration, false)

	protected fun showToast(message: String, duration: Int = Toast.LENGTH_SHORT, translated: Boolean) {
		// Any earlier toast is cancelled, so only one is on screen; text that is blank after
		// translation shows nothing and leaves toast null.
		toast?.cancel()
		val txt = if (translated) message else getString(message)
		toast = if (txt.isBlank()) null else Toast.makeText(this@BaseActivity, txt, duration)
		toast?.show()
	}

	open fun getRootViewGroup(): ViewGroup? {
		// Takes the first child of the content frame, the screen's own layout root, and returns
		// null if it is missing or not a ViewGroup.
		val vg = findViewById<View>(android.R.id.content) as? ViewGroup
		return vg?.getChildAt(0) as? ViewGroup
	}

	abstract fun getCommandActions(): ArrayList<ContextAction>?

	protected fun toggleMultiSelectionActions(visible: Boolean) {
		// With visible true, actions marked hideOnMultiSelection are hidden and the rest shown;
		// false does the reverse. Multi-select items follow the flag directly.
		for (menuItemAction in menuItemActions) {
			if (menuItemAction.action.hideOnMultiSelection) {
				menuItemAction.menuItem.isVisible = !visible
			} else {
				menuItemAction.menuItem.isVisible = visible
			}
		}
		for (item in longPressMultiSelectMenuItems) {
			item.isVisible = visible
		}
	}

	protected fun inflateScreenActions(actions: List<ContextAction>?, menu: Menu?) {
		if (menu == null) return
		// The menu is kept even when actions is null.
		optionsMenu = menu
		actions ?: return

		for (action in actions) {
			if (!action.visible) continue
			// Actions of type fab, footer or context get no menu item here, and neither do
			// invisible ones.
			if (action.commandType?.toLower().withIn(arrayOf("fab", "footer", "context"))) continue

			val item = menu.add(0, action.id, 0, action.title)
			if (!action.icon.isNullOrBlank()) {
				// Tinting and show-as-action apply only when the icon name resolves to a drawable;
				// otherwise the item stays in the overflow with its title.
				IconUtils.getIconFromName(this, action.icon)?.let {
					DrawableCompat.setTint(it, getAttrColor(R.attr.colorOnPrimary))
					item.icon = it
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
				}
			}
			menuItemActions.add(MenuItemAction(item, action))
			// Type matching is done in lower case, so "showEdit" is lowered before comparing.
			when(action.commandType?.toLower()) {
				"multi-select" -> {
					longPressMultiSelectMenuItems.add(item)
					// Multi-select items start hidden until toggleMultiSelectionActions shows
					// them.
					item.isVisible = false
				}
				"showEdit".toLower() -> {
					val searchView = SearchView(this)
					// autoShow true opens the search field expanded; false leaves it as an icon.
					searchView.setIconifiedByDefault(!action.autoShow)
					searchView.isIconified = !action.autoShow

					val searchIconColor = getAttrColor(R.attr.colorOnPrimary)

					searchView.findViewById<ImageView>(R.id.search_close_btn).setColorFilter(searchIconColor)
					searchView.findViewById<ImageView>(R.id.search_mag_icon).setColorFilter(searchIconColor)

					val searchPlateTxt: TextView = searchView.findViewById(R.id.search_src_text)
					searchPlateTxt.setCursorDrawableColor(searchIconColor)
					searchPlateTxt.setHintTextColor(searchIconColor)
					searchPlateTxt.setTextColor(searchIconColor)

					searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
						override fun onQueryTextSubmit(query: String): Boolean {
							// The query is cleared first, then passed as the action's parameter
							// with no row data.
							searchView.setQuery("", false)
							executeMenuAction(action.id, null, query)
							return true
						}

						override fun onQueryTextChange(newText: String): Boolean {
							return false
						}
					})
					item.actionView = searchView
				}
			}
		}
	}

	protected fun checkShowSubmenu(itemId: Int, availableActions: List<ContextAction>?): Boolean {
		if (availableActions == null) {
			return false
		}
		// Only an action with a non-empty list of visible sub-actions opens a popup.
		val submenuAction = availableActions.firstOrNull { it.id == itemId && it.subActions != null && it.visibleSubActions.isNotEmpty() }

		if(submenuAction != null) {
			// show the visible sub-actions in a popup menu
			val menuButton = findViewById<View>(itemId)
			// The popup needs the toolbar view for this item id as its anchor; if it is not found,
			// false lets onOptionsItemSelected fall back to executeMenuAction.
			if (menuButton != null) {
				val menu = KeyValueMenu<Any>(this, menuButton)
				submenuAction.visibleSubActions.forEach { action ->
					menu.addItem(action.title, action)
				}
				menu.setOnItemSelectedListener(object : KeyValueMenu.OnItemSelectedListener<Any> {
					override fun onItemSelected(item: PopupMenuItem<Any>): Boolean {
						val action = item.tag as? ContextAction
						action?.id?.let {
							// A picked sub-action runs by its own id, with no row data.
							executeMenuAction(it)
						}
						return false
					}
				})
				menu.show()
				return true
			}
		}
		return false
	}

	protected fun getString(text: String, vararg params: String): String {
		// Overloads the framework getString(Int): this one takes text and returns its translation
		// with params filled in.
		return translator.translate(text, *params)
	}

	protected val translator: Translator by lazy(BaseActivityTranslatorClosure2)

	/**
	 * Finds the menu item created for an action by matching ids, or null when the action is null
	 * or has none.
	 */
	protected open fun getMenuItemFromAction(action: ContextAction?) = if (action == null) null else menuItemActions.firstOrNull { action.id == it.action.id }
	data class MenuItemAction(@JvmField val menuItem: MenuItem, @JvmField val action: ContextAction)

	private var optionsMenu: Menu? = null
	protected val menuItemActions: MutableList<MenuItemAction> = mutableListOf()
	private val longPressMultiSelectMenuItems = mutableListOf<MenuItem>()
	private var loadingHandler: LoadingIndicationHandler? = null
	private var func: FunctionalityManager? = null

	companion object Companion {
		private const val TAG = "BaseActivity"
		private const val SOURCE_ID = "BaseActivity_source_id"
		/**
		 * Request id that marks the login dialog in onDialogFinished.
		 */
		private const val AUTH_DIALOG_REQUEST_ID = 1233

		const val BC_READ_INTERVAL = "BC_READ_INTERVAL_TIME"

		/**
		 * determines whether the activity is visible
		 * (shared by all activities - only one can be tracked at a time)
		 */
		protected var isVisible = false

		/**
		 * function to show a message with an ok button & an optional title
		 * to the current activity
		 */
		@JvmOverloads
		@JvmStatic
		fun ShowMessage(message: String, title: String? = null) {
			// Does nothing when no activity is currently registered.
			SFA.Activity?.let { activity ->
				(AlertDialog.Builder(activity))
						.setMessage(message)
						.setPositiveButton("OK", null)
						.apply {
							if (!title.isNullOrBlank()) {
								setTitle(title)
							}
						}
						.show()
			}
		}
	}
}
