/*
 * Maps notification priorities to and from their lowercase string values, with LOW as the default.
 */
package gr.dorbeno.sfa.ui.base.functionalities.notifications

enum class Priority(val value: String) {
    HIGH("high"),
    MEDIUM("medium"),
    LOW("low");

    companion object {
        @JvmStatic
        fun fromValue(value:String): Priority {
            return when (value) {
                HIGH.value -> HIGH
                MEDIUM.value -> MEDIUM
                LOW.value -> LOW
                else -> LOW
            }
        }

        @JvmStatic
        fun getValue(value: Priority): String {
            return when (value) {
                HIGH -> HIGH.value
                MEDIUM -> MEDIUM.value
                else -> LOW.value
            }
        }
    }
}
