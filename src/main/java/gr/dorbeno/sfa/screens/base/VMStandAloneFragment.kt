/*
 * Base fragment that inflates the layout a subclass names and gets its ViewModel from the
 * activity's ViewModelProvider with the application's factory, then runs its setup hooks in a
 * fixed order. When sharedViewModel is true, all fragments of the same vmClass in one activity
 * share a single instance. When it is false, an id stored in the fragment's arguments keys a
 * separate instance for that fragment.
 */
package gr.dorbeno.sfa.screens.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import gr.dorbeno.sfa.app.SFAApplication
import java.util.UUID

abstract class VMStandAloneFragment<T : ViewModel> : BaseFragment() {
    protected lateinit var vm: T

    protected abstract val layoutId: Int

    protected abstract val vmClass: Class<T>

    protected open val sharedViewModel = true

    protected open fun setUpBindings(view: View) {}

    protected open fun setUpView(savedInstanceState: Bundle?) {}

    protected open fun setUpListeners() {}

    protected open fun setUpObservers(vm: T) {}

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return layoutInflater.inflate(layoutId, container, false)
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // generateViewModelId writes into the bundle, so a fragment created without arguments gets
        // an empty one first; without it, requireArguments would throw.
        if (arguments == null) {
            arguments = Bundle()
        }

        val viewModelId: String?  = generateViewModelId(requireArguments())

        // A null id means the default key for vmClass, which is shared. A non-null id gives its
        // own entry in the activity's store.
        vm = if (viewModelId==null) {
            ViewModelProvider(requireActivity(), SFAApplication.VMFactory).get(vmClass)
        } else {
            ViewModelProvider(requireActivity(), SFAApplication.VMFactory).get(viewModelId, vmClass)
        }

        // The hooks run only after vm is assigned, so any of them may read it. Observers come
        // last, after bindings, view setup and listeners.
        setUpBindings(view)
        setUpView(savedInstanceState)
        setUpListeners()
        setUpObservers(vm)
    }

    /**
     * When sharedViewModel is false, the first call puts a new random UUID into the arguments;
     * arguments survive recreation, so later calls return the same id and the same ViewModel.
     */
    private fun generateViewModelId(arguments: Bundle): String? {
        return if (!sharedViewModel) {
            if (arguments.containsKey(FRAG_ID)) {
                arguments.getString(FRAG_ID)
            } else {
                val viewModelId: String = UUID.randomUUID().toString()
                arguments.putString(FRAG_ID, viewModelId)
                viewModelId
            }
        } else {
           null
        }
    }

    companion object {
        private const val FRAG_ID = "FRAGMENT_ID"
    }
}
