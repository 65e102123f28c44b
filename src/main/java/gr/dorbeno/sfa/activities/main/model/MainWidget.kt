/*
 * Maps a stored widget code, given as a string or an integer, to the widget shown on the main
 * screen.
 */
package gr.dorbeno.sfa.activities.main.model

import kotlin.jvm.JvmStatic

enum class MainWidget(val value: Int) {
    Nothing(0),
    Calendar(1),
    ConstantPlan(2),
    Agenda(3);

    companion object {

        /**
         * Only the exact strings "1" to "3" match, so null, "0" or " 1" all give Nothing rather
         * than an error.
         */
        @JvmStatic
        fun fromValue(value: String?): MainWidget =
            when (value) {
                "1" -> Calendar
                "2" -> ConstantPlan
                "3" -> Agenda
                else -> Nothing
            }

        /**
         * Null or any integer outside 1 to 3 gives Nothing.
         */
        @JvmStatic
        fun fromValue(value: Int?): MainWidget =
            when (value) {
                1 -> Calendar
                2 -> ConstantPlan
                3 -> Agenda
                else -> Nothing
            }
    }
}
