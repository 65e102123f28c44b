/*
 * Maps integer provider codes to the known POS providers, and wraps any other code in Other so the
 * number is kept.
 */
package gr.dorbeno.sfa.activities.pos.model

sealed class POSProvider(val value:Int) {
    object Viva : POSProvider(6)
    object NBG : POSProvider(3)
    object EPay : POSProvider(10)
    class Other(num: Int) : POSProvider(num)

    companion object {
        fun fromValue(value: Int) : POSProvider {
            // Known codes return the shared objects, but each unknown code such as 7 yields a new
            // Other(7) instance.
            return when (value) {
                NBG.value -> NBG
                Viva.value -> Viva
                EPay.value -> EPay
                else -> Other(value)
            }
        }

        fun Int.toProvider() : POSProvider {
            return fromValue(this)
        }
    }
}
