/*
 * fromValue turns "0" into Calendar and "1" into ConstantPlan, and turns any other string or null
 * into Nothing.
 */
package gr.dorbeno.sfa.main.model

enum class MainWidget(val value: Int) {
    Calendar(0),
    ConstantPlan(1),
    Nothing(2);

    companion object {
        @JvmStatic
        fun fromValue(value: String?) = when (value) {
            "0" -> Calendar
            "1" -> ConstantPlan
            else -> Nothing
        }
    }
}
