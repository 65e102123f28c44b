/*
 * Builds a dashboard screen from the DashboardCommand passed in the fragment arguments. The
 * command picks the layout manager and the entity whose data row feeds every item. Each item view
 * is created from the command's item list and added only when its visible binding resolves true.
 * Child view IDs are kept per item ID and saved in the instance state, so items get the same view
 * IDs back after recreation. A cancel flag is set on stop, which defers item setup until resume;
 * refresh reloads the row on resume and whenever a custom item reports changed data.
 */
package gr.dorbeno.sfa.appspecific.appointments.infotab

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.appspecific.global.DashboardFactory
import gr.dorbeno.sfa.appspecific.layoutmanagers.DashboardLayoutManager
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemFactory
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.customview.CustomDashboardView
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.intFromObject
import gr.dorbeno.sfa.utils.isTrue
import gr.dorbeno.sfa.utils.async.AsyncUtils
import gr.dorbeno.sfa.utils.async.CanCancelAsyncActivities
import gr.dorbeno.sfa.utils.childids.ChildIDsHandler
import gr.dorbeno.sfa.utils.data.DataManager
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.errors.ErrorReporter

@Suppress("SameParameterValue")
class DashboardFragment : Fragment(), CustomDashboardView.DataChangeListener, CanCancelAsyncActivities {
	/**
	 * Set by onStop and cleared by onCreateView and onResume; the UI steps check it before
	 * building views.
	 */
	private var asyncActivitiesCanceled = false
	/**
	 * Records that a canceled setup returned early, so onResume knows to run setupItems again.
	 */
	private var itemsSetupSkipped = false
	private lateinit var mDashboardCommand: DashboardCommand
	/**
	 * Shared data row for all items; loadEntity clears and refills it, and refresh passes it to
	 * every created item.
	 */
	private val mDataRow: CursorRow by lazy { CursorRow() }
	private val mChildIDs : ChildIDsHandler by lazy { ChildIDsHandler() }
	/**
	 * Only items that passed the visibility check and were initialized; refresh updates just
	 * these.
	 */
	private val mItems = ArrayList<DashboardItemView>()
	private val mParams = ArrayList<PassedParamForCommand>()
	private lateinit var mLayoutManager: DashboardLayoutManager
	/**
	 * Holds every item the factory created, including hidden ones; it is rebuilt on each
	 * setupItems run.
	 */
	val mItemInfos = ArrayList<DashboardItemInfo>()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		asyncActivitiesCanceled = false
		getParams()
		mLayoutManager = DashboardFactory.createLayoutManager(requireContext(), mDashboardCommand)
		val view = mLayoutManager.inflateLayout(inflater, container)
		// Restored before the async setup, so initializeItem can reuse the saved IDs.
		restoreChildIDs(savedInstanceState)
		AsyncUtils.run(object : AsyncUtils.AsyncListener() {
			override fun onRunInBackground() {
				try {
					loadEntity()
					setupDetails()
				} catch (e: Exception) {
					e.printStackTrace()
				}

			}

			override fun onRunInUI() {
				try {
					// If the fragment stopped while loading, views are not built now; onResume
					// runs setupItems later.
					if (asyncActivitiesCanceled()) {
						itemsSetupSkipped = true
						return
					}
					setupItems()
				} catch (e: Exception) {
				}

			}
		})

		return view
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putParcelableArrayList(STATE_IDS, mChildIDs.getIDs())
	}

	private fun restoreChildIDs(savedInstanceState: Bundle?) {
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_IDS)){
			mChildIDs.load(savedInstanceState.getParcelableArrayList(STATE_IDS))
		}
	}

	/**
	 * The command must be present before onCreateView uses it. newInstance always stores it, and a
	 * stored null command throws.
	 */
	private fun getParams() {
		arguments?.let {
			if (it.containsKey(PARAM_DASHBOARD_COMMAND)) {
				val dashboardCommand = it.getParcelable<DashboardCommand>(PARAM_DASHBOARD_COMMAND)
						?: throw Throwable("Invalid setup no dashboard command passed")
				mDashboardCommand = dashboardCommand
			}
			if (it.containsKey(PARAM_COMMAND_PARAMS)) {
				mParams.clear()
				mParams.addAll(it.getParcelableArrayList(PARAM_COMMAND_PARAMS) ?: arrayListOf())
			}
		}
	}

	/**
	 * Loads the entity on a fresh DataManager. When the load returns null, the row is refilled
	 * from that manager's row without setting data under the alias.
	 */
	private fun loadEntity() {
		val dataManager = DataManager()
		val entityParam = mDashboardCommand.entityParam
		val data = entityParam.load(requireContext(), dataManager)
		data?.let {
			dataManager.setData(entityParam.alias, it)
		}
		mDataRow.clear()
		mDataRow.put(dataManager.dataRow.data)
	}

	private fun setupItems() {
		AsyncUtils.run(object : AsyncUtils.AsyncListener() {
			override fun onRunInBackground() {
			}

			override fun onRunInUI() {
				if (asyncActivitiesCanceled()) {
					itemsSetupSkipped = true
					return
				}
				mItemInfos.clear()
				mItemInfos.addAll(createDashboardItems())

				for (itemInfo in mItemInfos) {
					// A missing or unresolved visible binding counts as "true", so such items are
					// shown by default.
					val visible = DataBindingResolver.resolve(itemInfo.item.visible, RowColumnBrowser(mDataRow)) ?: "true"

					if (visible.isTrue()) {
						try {
							initializeItem(itemInfo)
						} catch (e: Throwable) {
							ErrorReporter.reportError(Throwable(Localization.translate("Σφάλμα κατά την αρχικοποίηση %s", itemInfo.item.id.toString()), e))
						}
					}
				}
			}
		})
	}

	/**
	 * Items for which the factory returns null are dropped, so the result can be shorter than the
	 * command's item list.
	 */
	private fun createDashboardItems(): ArrayList<DashboardItemInfo> {
		checkForSameItemIDs()
		val itemInfos = ArrayList<DashboardItemInfo>()
		for (dashboardItem in mDashboardCommand.items) {
			DashboardItemFactory.getItem(requireContext(), dashboardItem, mDashboardCommand, mParams, this)?.let { createdItem ->
				itemInfos.add(DashboardItemInfo(dashboardItem, createdItem))
			}
		}
		return itemInfos
	}

	/**
	 * Counts each item ID. For IDs a, b, a, a reaches 2 and the toast lists "a". Duplicates still
	 * get created, and because they share one ChildIDs key they also share a stored view ID.
	 */
	private fun checkForSameItemIDs() {
		val ids = HashMap<String,Int?>()
		for (item in mDashboardCommand.items) {
			ids[item.id] = ids[item.id].intFromObject() + 1
		}
		val identicalIDs = ArrayList<String>()
		for (entry in ids.entries) {
			if (entry.value ?: 0 > 1) {
				identicalIDs.add(entry.key)
			}
		}
		if (identicalIDs.isNotEmpty()) {
			SFA.showToast(Localization.translate("Δεν επιτρέπεται η χρήση του ίδιου ID στα items του Dashboard: %s", TextUtils.join(",", identicalIDs)), Toast.LENGTH_LONG)
		}
	}

	private fun initializeItem(itemInfo: DashboardItemInfo) {
		itemInfo.itemView.let {
			// A stored ID above 0 came from saved state or an earlier run and is reused; otherwise
			// a new view ID is generated.
			val id = mChildIDs.getID(itemInfo.item.id).let { stored ->
				if (stored>0){stored} else{View.generateViewId()}
			}
			it.setStoredId(id)
			mItems.add(it)
			mLayoutManager.addView(it)
			it.setData(mDataRow)
			if (it is CustomDashboardView) {
				it.setDataChangeListener(this)
			}
			it.setFragmentManager(childFragmentManager)
			it.onInitializationFinished()
			// The ID is read back from the view after initialization and saved under the item ID,
			// so onSaveInstanceState persists it.
			mChildIDs.set(itemInfo.item.id, it.getStoredId())
		}
	}

	override fun onDataChanged() {
		refresh()
	}

	override fun onResume() {
		super.onResume()
		asyncActivitiesCanceled = false
		if (itemsSetupSkipped) {
			itemsSetupSkipped = false
			setupItems()
		}
		// Runs on every resume, including the first, so the data row is reloaded after returning
		// to the screen.
		refresh()
	}

	override fun onStop() {
		super.onStop()
		// The flag stays set until the view is created again or the next resume; pending
		// setupItems checks return early and are run again on resume.
		cancelAsyncActivities()
	}

	override fun cancelAsyncActivities() {
		asyncActivitiesCanceled = true
	}

	override fun asyncActivitiesCanceled() = asyncActivitiesCanceled

	private fun refresh() {
		AsyncUtils.run(object : AsyncUtils.AsyncListener() {
			override fun onRunInBackground() {
				try {
					loadEntity()
				} catch (e: Exception) {
				}
			}

			// Items get the reloaded row and redraw; the cancel flag is not checked here.
			override fun onRunInUI() {
				try {
					for (item in mItems) {
						item.setData(mDataRow)
						item.updateUI()
					}

				} catch (e: Exception) {
				}

			}
		})
	}


	private fun setupDetails() {

	}

	companion object {
		const val TAG = "DashboardFragment"
		const val PARAM_DASHBOARD_COMMAND = "PARAM_DASHBOARD_COMMAND"
		const val PARAM_COMMAND_PARAMS = "PARAM_COMMAND_PARAMS"
		const val STATE_IDS = "STATE_IDS"

		@JvmStatic
		fun newInstance(dashboardCommand: DashboardCommand, params: ArrayList<PassedParamForCommand>?): DashboardFragment {
			val fragment = DashboardFragment()
			val args = Bundle()
			args.putParcelable(PARAM_DASHBOARD_COMMAND, dashboardCommand)
			if (params != null) {
				args.putParcelableArrayList(PARAM_COMMAND_PARAMS, params)
			}
			fragment.arguments = args
			return fragment
		}
	}
}
