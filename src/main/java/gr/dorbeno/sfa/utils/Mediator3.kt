/*
 * Combines three LiveData sources into one value. Each emission reruns the transformation with the
 * new value and the other two sources' current values, with null for any that are unset.
 */
package gr.dorbeno.sfa.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

class Mediator3<S1, S2, S3, T>
(
    private val source1: LiveData<S1>,
    private val source2: LiveData<S2>,
    private val source3: LiveData<S3>,
    private val transformation: (S1?, S2?, S3?) -> T
) : MediatorLiveData<T>() {

    init {
        this.addSource(source1, object : Observer<S1> {
            override fun onChanged(s1: S1) {
                // postValue hands the result to the main thread, so several results posted before
                // it runs surface only as the last one.
                postValue(transformation(s1, source2.value, source3.value))
            }
        })
        this.addSource(source2, object : Observer<S2> {
            override fun onChanged(s2: S2) {
                postValue(transformation(source1.value, s2, source3.value))
            }
        })
        this.addSource(source3, object : Observer<S3> {
            override fun onChanged(s3: S3) {
                postValue(transformation(source1.value, source2.value, s3))
            }
        })
    }
}
