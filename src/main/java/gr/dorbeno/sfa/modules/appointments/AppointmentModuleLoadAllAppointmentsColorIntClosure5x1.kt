package gr.dorbeno.sfa.modules.appointments

/**
 * Lazy message with the throwable's message.
 */
internal class AppointmentModuleLoadAllAppointmentsColorIntClosure5x1(private val t: Throwable) : () -> String {

    /**
     * A throwable without a message yields the text "null", not an empty string.
     */
    override fun invoke(): String =
        "${t.message}"
}
