/*
 * Combines two LiveData sources into one value. Whenever either source emits, the transformation
 * runs with the new value and the other source's current value, which is null if it has not been
 * set.
 */
package gr.dorbeno.sfa.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

class Mediator<S1, S2, T>
(
    private val source1: LiveData<S1>,
    private val source2: LiveData<S2>,
    private val transformation: (S1?, S2?) -> T
) : MediatorLiveData<T>() {

    init {
        this.addSource(source1, object : Observer<S1>  {
            override fun onChanged(s1:S1) {
                postValue(transformation(s1, source2.value))}
        })
        this.addSource(source2, object  : Observer<S2> {
            override fun onChanged(s2:S2) {
                postValue(transformation(source1.value, s2))
            }
        })
    }
}
