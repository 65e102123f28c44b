/*
 * Shows a paged, swipe-refreshable list of stored errors, with menu actions to clear, save or send
 * the error database. The view model pushes pages through errors into the adapter and reports its
 * loading flag, which goes to the parent. Scrolling to the end asks for the next page. Row taps,
 * loading state and ShowMessage commands are forwarded to the parent fragment's view model when it
 * implements ErrorListParent.
 */
package gr.dorbeno.sfa.activities.errors.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreFragment
import gr.dorbeno.sfa.activities.errors.adapters.ExceptionsListAdapter
import gr.dorbeno.sfa.activities.errors.commands.ErrorScreenCommand
import gr.dorbeno.sfa.activities.errors.viewmodels.ErrorsListViewModel
import gr.dorbeno.sfa.screens.base.ScreenCommand
import java.util.UUID

class ErrorListFragment : CoreFragment<ErrorsListViewModel>() {

    companion object {
        const val TAG = "ErrorListFragment"
        fun newInstance(): ErrorListFragment {
            return ErrorListFragment()
        }
    }

    override val vmClass = ErrorsListViewModel::class.java
    override val layout = R.layout.fragment_errors_list
    override val optionsMenuId: Int = R.menu.error_list
    /**
     * This is null when there is no parent or its view model does not implement ErrorListParent.
     * Every call through it is null-safe, so selections, loading state and messages are then
     * dropped.
     */
    internal val listParent by lazy { parent?.vm as? ErrorListParent }

    private val recycler by lazy { requireView().findViewById<RecyclerView>(R.id.error_list) }
    private val refresh by lazy { requireView().findViewById<SwipeRefreshLayout>(R.id.error_refresh) }
    private val adapter by lazy {
        ExceptionsListAdapter { header ->
            listParent?.errorSelected(header.id)
        }
    }
    /**
     * Throws ClassCastException if the RecyclerView's layout manager is not a LinearLayoutManager.
     */
    private val layoutManager by lazy { recycler.layoutManager as LinearLayoutManager }

    override fun initializeView(savedInstanceState: Bundle?) {
        recycler.adapter = adapter
        activity?.setTitle(getString("Σφάλματα"))
    }

    override fun setUpListeners() {
        // Paging
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Loads the next page only once scrolling stops with the last item fully visible,
                // for example 20 items with position 19 shown in full. With an empty list both
                // sides are -1 (NO_POSITION), so loadNext also fires.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) {
                    vm.loadNext()
                }
            }
        })
        // Swipe refresh
        refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                vm.refresh()
                // The spinner is hidden at once, and loading progress is shown through
                // listParent.showLoading instead.
                refresh.isRefreshing = false
            }
        })
    }

    override fun setUpObservers(vm: ErrorsListViewModel) {
        observe(vm.errors) {
            adapter.submit(it)
        }
        observe(vm.loading) {
            listParent?.showLoading(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the paging listener added in setUpListeners.
        recycler.clearOnScrollListeners()
    }

    override fun executeCommand(command: ScreenCommand): Boolean {
        when (command) {
            is ErrorScreenCommand.ShowMessage -> {
                listParent?.displayMessage(command.message)
                // True tells the caller the command was handled, and any other command goes to the
                // base class.
                return true
            }
        }
        return super.executeCommand(command)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(optionsMenuId, menu)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.title = getString("${item.title}")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            R.id.action_clear_db -> {
                vm.manageClearExceptions();true
            }
            R.id.action_save_db -> {
                vm.saveDB();true
            }
            R.id.action_send_db -> {
                // When write access is missing, this click only requests read and write storage
                // with request code 101 and sends nothing. sendDBFile runs only on a click made
                // after the permission is granted.
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 101)
                } else {
                    vm.sendDBFile()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    /**
     * The parent fragment's view model implements this to receive this list's row selections,
     * loading state and messages.
     */
    interface ErrorListParent {
        fun errorSelected(id: UUID)
        fun showLoading(show: Boolean)
        fun displayMessage(message: String)
    }
}
