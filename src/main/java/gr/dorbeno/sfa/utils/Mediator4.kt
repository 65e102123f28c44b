/*
 * Combines four LiveData sources into one value. Any source change reruns the transformation with
 * the new value and the latest values of the other three, with null for any that were never set.
 */
package gr.dorbeno.sfa.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

class Mediator4<S1, S2, S3, S4, T>
(
    private val source1: LiveData<S1>,
    private val source2: LiveData<S2>,
    private val source3: LiveData<S3>,
    private val source4: LiveData<S4>,
    private val transformation: (S1?, S2?, S3?, S4?) -> T
) : MediatorLiveData<T>() {

    /**
     * MediatorLiveData observes its sources only while it has active observers, so the
     * transformation does not run while this mediator is inactive.
     */
    init {
        // Each observer puts its own value in its own argument slot, keeping the S1 to S4 order
        // fixed.
        this.addSource(source1, object : Observer<S1> {
            override fun onChanged(s1: S1) {
                postValue(transformation(s1, source2.value, source3.value, source4.value))
            }
        })
        this.addSource(source2, object : Observer<S2> {
            override fun onChanged(s2: S2) {
                postValue(transformation(source1.value, s2, source3.value, source4.value))
            }
        })
        this.addSource(source3, object : Observer<S3> {
            override fun onChanged(s3: S3) {
                postValue(transformation(source1.value, source2.value, s3, source4.value))
            }
        })
        this.addSource(source4, object : Observer<S4> {
            override fun onChanged(s4: S4) {
                postValue(transformation(source1.value, source2.value, source3.value, s4))
            }
        })
    }
}
