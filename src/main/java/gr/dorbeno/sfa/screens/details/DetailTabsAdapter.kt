/*
 * Builds and tracks one tab fragment per InformationTab for the details screen, choosing the
 * fragment class from the tab's type and feeding it the current context row. Details-view tabs get
 * a DetailsData object per position, kept in a sparse array, so entered values can later be merged
 * into one map by key. updateValues, refreshTabs and notifyValueChanged walk every position and
 * pass changes on to the already created fragments that support them.
 */
package gr.dorbeno.sfa.screens.details

import android.util.SparseArray
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.tabs.TabLayout

import gr.dorbeno.sfa.activities.questionnaires.fragments.QuestionsFragment
import gr.dorbeno.sfa.appspecific.appointments.infotab.DashboardFragment
import gr.dorbeno.sfa.commands.appcommands.details.informations.DashboardTab
import gr.dorbeno.sfa.commands.appcommands.details.informations.DetailsTab
import gr.dorbeno.sfa.commands.appcommands.details.informations.InformationTab
import gr.dorbeno.sfa.commands.appcommands.details.informations.ListTab
import gr.dorbeno.sfa.commands.appcommands.details.informations.MapTab
import gr.dorbeno.sfa.commands.appcommands.details.informations.QuestionsTab
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.maps.mapfragment.MapReportFragment
import gr.dorbeno.sfa.screens.list.CustomListFragment
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.detailsview.data.DetailsData
import gr.dorbeno.sfa.ui.detailsview.data.DetailsDatum
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.errors.ErrorReporter

class DetailTabsAdapter(
    fm: FragmentManager?,
    private val infoTabs: List<InformationTab>,
    private var contextRow: CursorRow,
    private val paramsToPass: ArrayList<PassedParamForCommand>?
) : FragmentReferencableAdapter(fm) {

    /**
     * Filled lazily in instantiateItem; an entry for a position stays even if its fragment is
     * recreated, so that fragment gets back the same DetailsData.
     */
    private val data = SparseArray<DetailsData>()

    /**
     * Returns null for a tab type not listed here, and for a DashboardTab whose command is null.
     */
    override fun getFragmentItem(position: Int): Fragment? {
        val tab = infoTabs[position]
        return if (tab is ListTab) {
            CustomListFragment.newInstance(tab.command, contextRow, false)
        } else if (tab is DetailsTab) {
            DetailsViewFragment.newInstance(tab.path, contextRow, paramsToPass)
        } else if (tab is MapTab) {
            MapReportFragment.newInstance(tab, contextRow, paramsToPass, contextRow.getString("CompanyId"))
        } else if (tab is DashboardTab) {
            tab.command?.let { DashboardFragment.newInstance(it, paramsToPass) }
        } else if (tab is QuestionsTab) {
            QuestionsFragment.newInstance(tab.path, paramsToPass, false)
        } else null
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return try {
            val obj = super.instantiateItem(container, position)
            if (obj is DetailsViewFragment) {
                // The data is attached only once the fragment reports it is ready.
                obj.addOnFragmentReadyCallback { fragment ->
                    var tabData = data.get(position)
                    if (tabData == null) {
                        tabData = DetailsData()
                        data.put(position, tabData)
                    }
                    (fragment as DetailsViewFragment).setDetailsData(tabData, true)
                }
            }
            obj
        } catch (e: Exception) {
            ErrorReporter.reportError(e)
            throw e
        }
    }

    override fun getCount(): Int {
        return infoTabs.size
    }

    /**
     * Titles are resolved against the context row at call time; indexes with no matching tab in
     * the layout are skipped.
     */
    fun setTabTitles(tabLayout: TabLayout) {
        infoTabs.forEachIndexed { index, infoTab ->
            tabLayout.getTabAt(index)?.text = DataBindingResolver.resolve(infoTab.title, RowColumnBrowser(contextRow))
        }
    }

    val allDetailsData: HashMap<String, DetailsDatum>
        get() {
            val result = HashMap<String, DetailsDatum>()
            // SparseArray iterates in ascending position order, so when two tabs share a key the
            // higher position's value wins.
            for (i in 0 until data.size()) {
                val tabData = data.valueAt(i)
                result.putAll(tabData.data.map { it.key.trimStart(*charArrayOf()).trimEnd(*charArrayOf()) to it.value })
            }

            return result
        }

    /**
     * Matches keys ignoring case and returns null when no tab has that key; if several keys differ
     * only by case, the one found first in the map's order is used.
     */
    fun getValue(key: String) = allDetailsData.toList().firstOrNull { key.equals(it.first, true) }?.second?.value
    fun updateValues(newDataRow: CursorRow) {
        // Stored so that fragments created after this call are built from the new row.
        contextRow = newDataRow
        infoTabs.forEachIndexed { index, _ ->
            val fragment = getFragmentInPosition(index)
            if (fragment is DetailsViewFragment) {
                fragment.updateValues(newDataRow)
            }
        }
    }

    fun refreshTabs() {
        // Each supported fragment type has its own refresh call; other fragments are left alone.
        infoTabs.forEachIndexed { index, _ ->
            val fragment = getFragmentInPosition(index)
            if (fragment is CustomListFragment) {
                fragment.refresh()
            } else if (fragment is DashboardFragment) {
                fragment.onDataChanged()
            } else if (fragment is DetailsViewFragment) {
                fragment.refreshViewData()
            }
        }
    }

    /**
     * Broadcasts the change to every fragment that implements ReceiverFragment.
     */
    fun notifyValueChanged(key: String, newValue: String?) {
        infoTabs.forEachIndexed { index, _ ->
            val fragment = getFragmentInPosition(index)
            (fragment as? ReceiverFragment)?.valueChanged(key, newValue)
        }
    }
}
