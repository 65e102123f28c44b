package gr.dorbeno.sfa.screens.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.CallSuper

/**
 * Base Fragment that has the ViewModel of its activity attached to it.
 */
abstract class VMAttachedFragment<T : Any> : BaseFragment() {

    /**
     * Assigned in onActivityCreated; reading it earlier throws.
     */
    protected lateinit var vm: T

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Order matters: bindings first, then the view setup that uses them, then the listeners.
        setUpBindings(view)

        setUpView(savedInstanceState)
        setUpListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates with attachToRoot false, as the fragment manager adds the view itself.
        return layoutInflater.inflate(layoutId, container, false)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The host activity must be a VMBaseActivity whose view model is of type T; otherwise this
        // cast fails.
        vm = (activity as VMBaseActivity<*>).vm as T

        // Observers are set up only after vm is assigned, which follows onViewCreated.
        setUpObservers(vm)
    }

    /**
     * @return Layout id of the fragment.
     */
    protected abstract val layoutId: Int

    /**
     * Base logic for the bindings of the view.
     */
    @CallSuper
    protected open fun setUpBindings(view: View) = Unit

    /**
     * Base logic for the UI.
     */
    @CallSuper
    protected open fun setUpView(state: Bundle?) = Unit

    /**
     * Base logic for the listeners.
     */
    @CallSuper
    protected open fun setUpListeners() = Unit

    /**
     * Base logic for the observers. This is the place to observe stuff.
     */
    @CallSuper
    protected open fun setUpObservers(vm: T) = Unit
}
