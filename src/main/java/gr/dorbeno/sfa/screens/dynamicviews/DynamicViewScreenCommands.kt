/*
 * Defines the screen commands DynamicViewScreen handles: only Finish, which closes it.
 */
package gr.dorbeno.sfa.screens.dynamicviews

import gr.dorbeno.sfa.screens.base.ScreenCommand

sealed class DynamicViewScreenCommands : ScreenCommand() {

    object Finish : DynamicViewScreenCommands()
}
