package gr.dorbeno.sfa.modules.appointments

/**
 * Lazy message with the parsed color value and the original color text.
 */
internal class AppointmentModuleLoadAllAppointmentsClosure5x1(private val colorInt: Int, private val color: String) : () -> String {

    /**
     * Joins the parsed value and the source text with one space, e.g. 255 and "#0000FF" give "255
     * #0000FF".
     */
    override fun invoke(): String =
        "$colorInt $color"
}
