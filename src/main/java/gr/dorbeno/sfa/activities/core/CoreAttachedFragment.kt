/*
 * A base fragment that inflates a layout chosen by the subclass and shares the host activity's
 * view model. By fragment lifecycle order, onViewCreated runs initializeView and then
 * setUpListeners before onActivityCreated assigns vm and calls setUpObservers.
 */
package gr.dorbeno.sfa.activities.core

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

abstract class CoreAttachedFragment<T : CoreViewModel<*>> : Fragment() {

    /**
     * Unset until onActivityCreated, so reading it inside initializeView or setUpListeners throws.
     */
    protected lateinit var vm: T

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initializeView(savedInstanceState)
        setUpListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return layoutInflater.inflate(getLayout(), container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        vm = (activity as CoreActivity<T>).vm
        setUpObservers(vm)
    }

    /**
     * Binds the observer to viewLifecycleOwner, so it stops getting updates once the fragment's
     * view is destroyed.
     */
    protected fun <L> LiveData<L>.observe(observer: (L) -> Unit) {
        this.observe(viewLifecycleOwner, Observer {
            observer(it)
        })
    }

    abstract protected fun getLayout(): Int

    protected open fun setUpListeners() {}

    protected open fun setUpObservers(vm: T) {}

    protected open fun initializeView(state: Bundle?) {}
}
