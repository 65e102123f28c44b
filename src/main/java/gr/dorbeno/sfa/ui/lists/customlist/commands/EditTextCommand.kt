/*
 * Opens a text editor for one column of a store row and writes the edited text back to the store.
 * The constructor resolves the readOnly and enabled attributes against the construction row and
 * writes the results back into the command definition. Execute checks the column and the value
 * type, then shows the editor with the current text. onTextEdited, called by the editor, saves the
 * trimmed text, flags a refresh and signals completion.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.storeutils.StoreData
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver
import gr.dorbeno.sfa.ui.views.texteditor.TextEditorFragment
import gr.dorbeno.sfa.utils.binToBool
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.eqToNotBool
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.store.Store
import gr.dorbeno.sfa.utils.toExpression
import gr.dorbeno.sfa.utils.toLower

open class EditTextCommand(command: CustomViewCommandDefinition,
                           resolver: VariableResolver?,
                           data: CursorRow) : ListItemCommand(command), TextEditorFragment.TextEditedListener {

    /**
     * Blank attributes get their defaults before resolution, so resolveBoolExp receives a string.
     * Because the definition itself is overwritten, another command built from the same definition
     * sees the resolved values, not the original @ or # forms.
     */
    init {
        command.readOnly = if (!command.readOnly.isNullOrBlank()) command.readOnly else "false"
        command.enabled = if (!command.enabled.isNullOrBlank()) command.enabled else "true"
        command.readOnly = resolveBoolExp(command.readOnly, data, resolver, "false")
        command.enabled = resolveBoolExp(command.enabled, data, resolver, "true")
    }

    override fun execute(data: CursorRow, store: Store) {
        super.execute(data, store)

        if (mCommand.column.isNullOrBlank()) {
            ErrorReporter.reportError(Exception(Localization.translate("\u0397 \u03b9\u03b4\u03b9\u03cc\u03c4\u03b7\u03c4\u03b1 %s \u03c0\u03c1\u03ad\u03c0\u03b5\u03b9 \u03bd\u03b1 \u03bf\u03c1\u03b9\u03c3\u03c4\u03b5\u03af \u03c3\u03c4\u03b7\u03bd \u03b5\u03bd\u03c4\u03bf\u03bb\u03ae %s",
                    "'column'",
                    "'edittext'")), true)
            return
        }

        if (!mData.contains(mCommand.column)) {
            ErrorReporter.reportError(Exception("Column '${mCommand.column}' was not found"), true)
            return
        }

        // Only the text value type opens an editor; any other or missing value-type is reported as
        // an error.
        if (!mCommand.valueType.isNullOrBlank() && mCommand.valueType.equals("text", true)) {
            if (mCommand.valueType.equals("text", true)) {
                // Without a current activity, no editor is shown and the command never finishes.
                SFA.Activity?.let {
                    TextEditorFragment.getInstance(mData.getString(mCommand.column),
                            mCommand.title,
                            mCommand.maxLength,
                            mCommand.maxLines,
                            mCommand.readOnly,
                            mCommand.enabled)
                            .setOnTextEditedListener(this)
                            .show(it.supportFragmentManager)
                }
            }
        } else {
            ErrorReporter.reportError(Exception("Invalid value-type '${mCommand.valueType}'"), true)
        }
    }

    // Resolves a boolean attribute: a literal, a negated literal, an @variable or a #expression# with variables
    private fun resolveBoolExp(attr: String, data: CursorRow?, resolver: VariableResolver?, defVal: String): String? {
        // With no row, every attribute falls back to the given default.
        if (data == null) {
            return defVal
        }
        return when {
            attr.equals("true", true) || attr.equals("false", true) -> {
                return attr.toLower()
            }
            attr.equals("!true", true) || attr.equals("!false", true) -> {
                return attr.eqToNotBool()
            }
            // Both !@ and @! mean a negated variable: the resolved value gets a ! prefix and goes
            // through eqToNotBool, just as a literal !true does.
            attr.startsWith("!@") || attr.startsWith("@!") -> {
                return ("!" + resolver?.resolve(attr.substring(2), data)).eqToNotBool()
            }
            attr.startsWith("@") -> {
                return resolver?.resolve(attr.substring(1), data)
            }
            // A #...# attribute is first evaluated directly over the row's columns; only a NaN or
            // blank result falls back to substituting @variables.
            attr.startsWith("#") && attr.endsWith("#") -> {
                val test = DataBindingResolver.resolve(attr.toExpression(), RowColumnBrowser(data))
                if (!test.equals("NaN", true) && !test.isNullOrBlank()) {
                    return test?.binToBool()
                } else {
                    // The fallback tokenises a copy with # removed and a space added after (
                    // before @, then keeps only tokens that contain @. For #(@a and @b)#, the
                    // tokens are @a and @b); the brackets are stripped, and each token is replaced
                    // case-insensitively in res, which still has its # marks, before res is
                    // evaluated again.
                    var res = attr
                    res.replace("#", "")
                            .replace("(@", "( @")
                            .replace("(!@", "( !@")
                            .replace("(@!", "( @!")
                            .split(" ")
                            .toMutableList()
                            .apply {
                                removeAll { !(it.contains("@")) }
                            }.forEach { s ->
                                when {
                                    s.startsWith("!@") || s.startsWith("@!") -> {
                                        // The bracket characters are stripped before lookup, and
                                        // only the token without brackets is replaced in res.
                                        // A null resolution throws here.
                                        res = res.replace(s.replace(")", "").replace("(", ""),
                                                ("!" + resolver?.resolve(s.replace(")", "")
                                                        .replace("(", "")
                                                        .substring(2), data)!!).eqToNotBool(),
                                                true)
                                    }
                                    else -> {
                                        res = res.replace(s.replace(")", "").replace("(", ""),
                                                resolver?.resolve(s.replace(")", "")
                                                        .replace("(", "")
                                                        .substring(1), data)!!,
                                                true)
                                    }
                                }
                            }
                    return DataBindingResolver.resolve(res.toExpression(), RowColumnBrowser(data))?.binToBool()
                }
            }
            else -> {
                return defVal
            }
        }
    }

    /**
     * Called by the editor with the accepted text, which is saved trimmed; mData must be a
     * StoreData or the cast throws.
     */
    override fun onTextEdited(newText: String) {
        if (newText == null) return
        mStore.change(mData as StoreData, mCommand.column, newText.trim())
        mRequiresRefresh = true
        triggerOnFinished()
    }

    /**
     * Cancelling leaves the store untouched and does not call triggerOnFinished.
     */
    override fun onTextCancel() {

    }

    companion object {
        const val TAG = "edittext"
    }
}
