/*
 * Function object that returns a text message embedding the integer it was constructed with.
 */
package gr.dorbeno.sfa.activities.main

internal class MainActivityDialogFinishedClosure(private val which: Int) : () -> String {
    override fun invoke(): String {
        return "waiting report result $which"
    }
}
