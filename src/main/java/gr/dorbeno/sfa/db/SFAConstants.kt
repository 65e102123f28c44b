/*
 * Looks up the color string for an activity type in the activity_colors resource array, falling
 * back to the first entry for an out-of-range type.
 */
package gr.dorbeno.sfa.db

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.SFA

object SFAConstants {
    @JvmStatic
    fun getColorForType(type: Int): String {
        val colors = SFA.context.resources.getStringArray(R.array.activity_colors)
        return try {
            colors[type]
        } catch (e: IndexOutOfBoundsException) {
            colors[0]
        }
    }
}
