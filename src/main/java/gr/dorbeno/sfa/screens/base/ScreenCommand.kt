/*
 * Declares screen-level actions as plain values: an open base class with nested singleton objects
 * for parameterless actions and data classes carrying each action's arguments. MultiCommand groups
 * several commands into one value, and because its list holds ScreenCommand, groups can nest.
 */
package gr.dorbeno.sfa.screens.base

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity

import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.valueselectors.definitions.SelectorsGroupDefinition

/**
 * Being open rather than sealed, a when over ScreenCommand cannot be exhaustive and needs an else
 * branch.
 */
open class ScreenCommand {
    object Finish : ScreenCommand()
    object FocusSearch : ScreenCommand()
    data class ShowProgress(val text: String, val percent: Int?, val cancellable: Boolean = false) : ScreenCommand()
    data class NavigateTo(val uri: String) : ScreenCommand()
    data class MakeCall(val phone: String) : ScreenCommand()
    data class SendMail(val email: String) : ScreenCommand()
    data class OpenSite(val url: String) : ScreenCommand()
    data class DismissDialog(val tag: String) : ScreenCommand()
    data class AskForPermission(val permission: String) : ScreenCommand()
    object HideKeyboard : ScreenCommand()
    data class MultiCommand(val commands: List<ScreenCommand>) : ScreenCommand()
    /**
     * The upper bound on T limits clazz to AppCompatActivity subclasses, and extras accepts only
     * String values.
     */
    data class StartActivity<T>(val clazz: Class<T>, val extras: Map<String, String> = mapOf()) : ScreenCommand() where T : AppCompatActivity
    /**
     * The Intent is built from a Context only when the lambda is invoked, and two instances
     * compare equal only when they hold the same lambda object.
     */
    data class StartIntent(val withChooser: Boolean = false, val intent: (Context) -> Intent) : ScreenCommand()
    data class EmailPDF(val uri: Uri, val receiver: String?, val subject: String) : ScreenCommand()

    /**
     * Unlike StartActivity, extras here accepts values of any type.
     */
    data class StartIntentWith(val action: String, val type: String, val extras: Map<String, Any> = mapOf(), val flags: Int? = null, val withChooser: Boolean = false, val chooserTitle: String = "") : ScreenCommand()

    data class StartActivityForResult(val intent: Intent, val id: Int): ScreenCommand()
    data class StartCommand(val cmd: String, val params: List<PassedParamForCommand>, val exception: SelectorsGroupDefinition? = null, val data: CursorRow? = null, val noHistory: Boolean = false) : ScreenCommand()
    data class ExecuteAction(val action: ContextAction, val data: CursorRow?) : ScreenCommand()
    data class ShowInsights(val title: String, val key: String, val entity: String, val types: List<String>): ScreenCommand()
}
