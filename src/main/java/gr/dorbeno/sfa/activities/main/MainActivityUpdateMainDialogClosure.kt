/*
 * Function object that returns a message embedding the dialog's string form, or "null" when no
 * dialog was given.
 */
package gr.dorbeno.sfa.activities.main

import gr.dorbeno.sfa.activities.main.model.MainDialog

internal class MainActivityUpdateMainDialogClosure(private val dialog: MainDialog?) : () -> String {
    override fun invoke(): String {
        return "new main dialog $dialog"
    }
}
