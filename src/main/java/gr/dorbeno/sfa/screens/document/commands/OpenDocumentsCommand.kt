/*
 * Screen commands carrying an id: Finished with an optional result Bundle, or Cancel.
 */
package gr.dorbeno.sfa.screens.document.commands

import android.os.Bundle

import gr.dorbeno.sfa.screens.base.ScreenCommand

class OpenDocumentsCommand : ScreenCommand() {
    data class Finished(val id: Int, val result: Bundle?) : ScreenCommand()

    data class Cancel(val id: Int) : ScreenCommand()
}
