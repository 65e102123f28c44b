/*
 * Normalizes a POS timestamp string for its provider, and other providers get it back unchanged.
 */
@file:JvmName("POSProviderKt")

package gr.dorbeno.sfa.activities.pos.model

fun POSProvider.parseTimestamp(
    timestamp: String
): String {
    var newDate = timestamp
    if (this == POSProvider.Viva || this == POSProvider.NBG) {
        // Removes every T, dot, colon and dash, then keeps at most the first 14 characters.
        newDate = newDate.filterNot { "T.:-".contains(it) }.take(14)
    } else if (this == POSProvider.EPay) {
        newDate = newDate.take(23)
    }
    return newDate
}
