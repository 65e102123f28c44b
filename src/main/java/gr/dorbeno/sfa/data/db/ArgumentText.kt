/*
 * Converts any value to its toString text, so null becomes the word null.
 */
package gr.dorbeno.sfa.data.db

internal object ArgumentText : Function1<Any?, CharSequence> {
    override fun invoke(it: Any?): CharSequence {
        return it.toString()
    }
}
