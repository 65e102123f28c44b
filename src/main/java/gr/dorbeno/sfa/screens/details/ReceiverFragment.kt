/*
 * Contract for a fragment that receives keyed value changes; either argument may be null.
 */
package gr.dorbeno.sfa.screens.details

interface ReceiverFragment {
    fun valueChanged(key: String?,value :String?): Unit
}
