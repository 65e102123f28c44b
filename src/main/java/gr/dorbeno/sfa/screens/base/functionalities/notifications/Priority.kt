/*
 * Notification priority paired with its lowercase string form, converted in both directions.
 */
package gr.dorbeno.sfa.screens.base.functionalities.notifications

enum class Priority(val value: String) {
    HIGH("high"), MEDIUM("medium"), LOW("low");

    companion object {

        @JvmStatic
        fun fromValue(value: String): Priority {

            // Matching is exact and case-sensitive, so any other string, such as "High" or an
            // empty one, becomes LOW.
            return when (value) {
                "high" -> HIGH
                "medium" -> MEDIUM
                else -> LOW
            }
        }

        @JvmStatic
        fun getValue(value: Priority): String {

            return when (value) {
                HIGH -> "high"
                MEDIUM -> "medium"
                else -> "low"
            }
        }
    }
}
