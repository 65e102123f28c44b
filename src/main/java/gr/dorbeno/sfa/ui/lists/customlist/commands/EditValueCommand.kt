/*
 * Edits one column of a list row: number columns open a number picker and write the picked value
 * through the store, while boolean columns flip between 0 and 1 at once. The constructor resolves
 * the enabled, read-only, min and max attributes against the row once, and execute uses them
 * later. A number edit finishes later in onNumberPicked, which writes through mData and mStore, so
 * it only has an effect after execute has shown the picker.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.cursor.storeutils.StoreData
import gr.dorbeno.sfa.modules.translations.Localization
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver
import gr.dorbeno.sfa.ui.views.numberpicker.NumberPickerFragment
import gr.dorbeno.sfa.utils.binToBool
import gr.dorbeno.sfa.utils.eqToNotBool
import gr.dorbeno.sfa.utils.isTrue
import gr.dorbeno.sfa.utils.toExpression
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.store.Store

open class EditValueCommand(command: CustomViewCommandDefinition, resolver: VariableResolver?, data: CursorRow?) : ListItemCommand(command),
    NumberPickerFragment.NumberPickedListener {

    companion object {
        const val TAG: String = "edit_value"
    }

    protected val enabled: Boolean
    protected val readOnly: Boolean
    /**
     * The 1.0 start value is always replaced in init, so a missing or non-numeric min attribute
     * leaves this null.
     */
    protected var min: Double? = 1.0
    private var minIncl: Boolean = false
    protected var max: Double? = null
    private var maxIncl: Boolean = false

    init {
        // Without a resolver, or with a blank attribute, the command counts as enabled; the
        // attribute text is also passed as the fallback value.
        val enaValue =
            if (resolver != null && !command.enabled.isNullOrBlank()) resolveBoolExp(command.enabled, data, resolver, command.enabled) else "true"
        this.enabled = enaValue.isTrue()

        val roValue =
            if (resolver != null && !command.readOnly.isNullOrBlank()) resolveBoolExp(command.readOnly, data, resolver, command.readOnly) else "false"
        this.readOnly = roValue.isTrue()

        this.min = doResolve(command.min, data, resolver)?.toDoubleOrNull()
        // The minimum is exclusive unless its attribute resolves to true, while the maximum below
        // is inclusive whenever its attribute is absent.
        this.minIncl = doResolve(command.minInclusive, data, resolver)?.isTrue() == true
        this.max = doResolve(command.max, data, resolver)?.toDoubleOrNull()
        this.maxIncl = doResolve(command.maxInclusive, data, resolver)?.isTrue() ?: true
    }

    private fun doResolve(value: String?, data: CursorRow?, resolver: VariableResolver?): String? {
        return when {
            value == null -> value
            value !=null && value.startsWith('@') -> {
                if (resolver != null) {
                    resolver.resolve(value.substring(1), data)
                }
                else null
            }
            value != null && value.startsWith('#') -> {
                // With no row, the bindings browse an empty CursorRow. "#" values are converted by
                // toExpression, but "{{" values are passed as written.
                DataBindingResolver.resolve(value.toExpression(), RowColumnBrowser(data?:CursorRow()))
            }
            value != null && value.startsWith("{{") -> {
                DataBindingResolver.resolve(value, RowColumnBrowser(data?:CursorRow()))
            }

            else -> value
        }
    }

    // Evaluates a boolean attribute: literals, "@variable" / "!@variable" references or "#...#" expressions
    private fun resolveBoolExp (attr: String, data: CursorRow?, resolver: VariableResolver?, defVal: String ?): String? {
        // With no row, every attribute, even a literal, falls back to defVal.
        data?.let {
            return when {
                attr.equals("true", true) || attr.equals("false", true) -> attr.toLower()
                attr.equals("!true", true) || attr.equals("!false", true) -> attr.eqToNotBool()
                (attr.startsWith("!@") || attr.startsWith("@!")) -> ("!" + resolver?.resolve(attr.substring(2), data)).eqToNotBool()
                attr.startsWith("@") -> resolver?.resolve(attr.substring(1), data)
                attr.startsWith("#") && attr.endsWith("#") -> {
                    DataBindingResolver.resolve(attr.toExpression(), RowColumnBrowser(data)).let {
                        // A NaN or blank result means the expression could not be evaluated
                        // directly, so variables are substituted and it is tried again.
                        if (it.equals("NaN", true) || it.isNullOrBlank())
                            null else it.binToBool()
                    } ?: run {
                        // Example: "#(@a) && (!@b)#" is split after the "#" is removed and spaces
                        // are added, keeping the tokens "@a)" and "!@b)". Their bare forms "@a"
                        // and "!@b" are replaced, ignoring case, by a's value and by b's value
                        // negated.
                        var rewritten = attr
                        // Only the split uses the copy without "#"; rewritten keeps its "#" marks
                        // for toExpression.
                        rewritten.replace("#","")
                            .replace("(@", "( @")
                            .replace("(!@", "( !@")
                            .replace("(@!", "( @!")
                            .split(" ").toMutableList().apply {
                                this.removeAll {
                                    !it.contains("@")
                                }
                            }.forEach {
                                // The !! operator throws a NullPointerException when there is no
                                // resolver or a variable resolves to null.
                                rewritten = when {
                                    (it.startsWith("!@") || it.startsWith("@!")) -> rewritten.replace(it.replace(")", "").replace("(", ""),
                                        resolver?.resolve(it.replace(")", "").replace("(", "").substring(2), data)
                                            ?.let { "!$it" }?.eqToNotBool()!!, true)
                                    else -> {
                                        rewritten.replace(it.replace(")", "").replace("(", ""),
                                            resolver?.resolve(it.replace(")", "").replace("(", "").substring(1), data)!!, true)
                                    }
                                }
                            }
                        DataBindingResolver.resolve(rewritten.toExpression(), RowColumnBrowser(data)).let {
                            it?.binToBool()
                        }

                    }

                }
                else -> defVal
            }
        }
        return defVal
    }

    override fun execute(data: CursorRow, store: Store) {

        super.execute(data, store)

        // The column is required because both edit modes read and write it. Missing it or an
        // unknown column only reports an error.
        if (mCommand.column.isNullOrBlank()) {
            ErrorReporter.reportError(Exception(Localization.translate("Η ιδιότητα %s πρέπει να οριστεί στην εντολή %s", "'column'", "'$TAG'")), true);
            return
        }

        if (!mData.contains(mCommand.column)) {
            ErrorReporter.reportError(Exception("Column '" + mCommand.column + "' was not found"), true);
            return
        }

        // Disabled commands and rows flagged isCalculated do nothing, without raising an error.
        if (!enabled) return

        if (data.getBool("isCalculated")) return


        if (mCommand.valueType.equals("number", true)) {
            // Unless zero or negative values are allowed, the picker minimum is forced to 0
            // exclusive, so the lowest value it accepts is above 0.
            val pickerMin = if (mCommand.allowZeroOrNegativeValues) min else 0.0
            val pickerMinInclusive = if (mCommand.allowZeroOrNegativeValues) minIncl else false
            // Decimals default to 0 when unset or not an integer. They set both the picker
            // precision and the scale at which the current value is read.
            val decimals = resolve(mCommand.decimals)?.toIntOrNull()?:0
            val activity = SFA.Activity
            if (activity != null) {
                // The title falls back to the column name. Without a current activity no picker is
                // shown and the command never finishes.
                NumberPickerFragment.getInstance(mData.getBigDecimal(mCommand.column, decimals).toDouble(), if (mCommand.title.isNullOrBlank()) mCommand.column else mCommand.title, decimals, pickerMin, pickerMinInclusive, max, maxIncl, readOnly, enabled).setOnNumberPickedListener(this)
                    .show(activity.supportFragmentManager)
            }
        } else if (mCommand.valueType.equals("boolean", true)) {
            // A null or "0" value becomes 1, and any other value, such as "1" or "2", becomes 0.
            store.change(mData as StoreData, mCommand.column, if ((mData.getString(mCommand.column)?:"0") == "0") 1 else 0)
            mRequiresRefresh = true;
            triggerOnFinished()
        } else {
            ErrorReporter.reportError(Exception("Invalid value-type '" + mCommand.valueType + "'"), true)
        }
    }

    override fun onNumberPicked(number: Double) {
        // The picked Double is stored as a Float. Store quantity is also set when applyToStoreQty
        // is on, before refresh and finish are signalled.
        mStore.change(mData as StoreData, mCommand.column, number.toFloat())
       if (mCommand.applyToStoreQty) {
            mStore.setQuantity(mData as StoreData, number.toFloat())
        }
        mRequiresRefresh = true;
        triggerOnFinished()
    }
}
