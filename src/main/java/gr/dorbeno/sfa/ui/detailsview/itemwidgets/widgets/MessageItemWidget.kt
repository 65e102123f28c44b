/*
 * Defines a detail-view item that holds no value of its own. It reports no data column, and its
 * value is always empty. Instead it pushes messages to the user, as a snackbar when the activity
 * supports one and as a toast otherwise. A message is shown at construction, from either the
 * initial value or the data column. It is shown again from the data column whenever updateData
 * supplies a new row, and it is recalculated when the bound parent widget changes.
 */
package gr.dorbeno.sfa.ui.detailsview.itemwidgets.widgets

import android.content.Context
import android.widget.Toast

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreActivity
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult
import gr.dorbeno.sfa.screens.base.VMBaseActivity
import gr.dorbeno.sfa.ui.detailsview.DetailsView
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.ItemDefinition
import gr.dorbeno.sfa.ui.detailsview.definition.itemdefinitions.MessageItemDefinition
import gr.dorbeno.sfa.ui.detailsview.itemwidgets.DetailItemWidget
import gr.dorbeno.sfa.utils.getActivity
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser
import gr.dorbeno.sfa.utils.query.QueryUtils
import gr.dorbeno.sfa.utils.getBool

class MessageItemWidget(context: Context, private val definition: MessageItemDefinition, contextRow: CursorRow, parent: DetailsView) : DetailItemWidget(context, contextRow, parent) {

    init {
        setInitialValue()
        isReadOnly = definition.isReadOnly
    }

    override fun getDefinition(): ItemDefinition {
        return definition
    }

    override fun getDataColumn(): String? {
        return null
    }

    override fun getLayoutId(): Int {
        return R.layout.view_detailitem_message
    }

    override fun getValue(): Any {
        return ""
    }

    override fun setValue(value: String) {
        showMessage(value)
    }

    private fun setInitialValue() {
        // A non-blank initial value takes precedence, so the data column is not read at
        // construction. The resolved text is also stored as initialValue.
        if (!definition.initialValue.isNullOrBlank()) {
            val msg = DataBindingResolver.resolve(definition.initialValue, RowColumnBrowser(mContextRow), "")
            showMessage(msg)
            initialValue = msg
        } else {
            setValue()
        }
        // Called after either branch, so the widget is marked initialized even when no message was
        // shown.
        super.initialized()
    }

    private fun setValue() {
        // A null trimmed column, or a column missing from the context row, shows nothing.
        DataBindingResolver.trimColumn(definition.data)?.let {
            if (mContextRow.contains(it)) {
                showMessage(DataBindingResolver.resolve(definition.data, RowColumnBrowser(mContextRow), ""))
            }
        }
    }

    private fun showMessage(msg: String?) {
        // Blank text, or a definition that is not visible, suppresses the message.
        if (!msg.isNullOrBlank() && definition.visible) {
            // VMBaseActivity is checked before CoreActivity. Any other activity, including a null
            // one, falls through to a long toast.
            context.getActivity().let {
                when (it) {
                    is VMBaseActivity<*> -> {
                        it.showSnackBar(msg)
                    }
                    is CoreActivity<*> -> {
                        it.showSnackBar(msg)
                    }
                    else -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun updateData(data: CursorRow) {
        super.updateData(data)
        // Runs after the base update, so the data column is resolved against the new row.
        setValue()
    }

    override fun isBoundToWidget(changedWidget: DetailItemWidget): Boolean {
        // Binding is matched by name. A definition without bindingParentItem is bound to no
        // widget.
        return definition.bindingParentItem != null && definition.bindingParentItem == changedWidget.name
    }

    override fun onBoundWidgetValueChanged(boundWidget: DetailItemWidget, newValue: String?) {
        val calcQ = definition.calculationQuery
        // Recalculation is skipped when there is no calculation query or when
        // ignoreCalcAfterChange is set.
        if (!calcQ.isNullOrBlank() && !definition.ignoreCalcAfterChange) {
            var value = ""
            try {
                // {$value} in the calculation query stands for the bound widget's new value
                val query = QueryUtils.resolveQuery(calcQ.replace("{\$value}", (newValue
                        ?: "").replace("'", "''")))
                // A null result makes string!! throw. The exception is caught and value stays "",
                // so setValue("") shows nothing.
                SingleLineQueryResult().executeQuery(query).apply { value = string!! }
            } catch (ignored: Exception) {
            }

            // For this widget, setting a value only shows it as a message.
            setValue(value)
        }
        if (!definition.requiredBind.isNullOrBlank()) {
            // The new value's getBool result is written to the definition's isRequired before the
            // widget's required state is updated.
            val required = newValue.getBool()
            definition.isRequired = required
            if ((value as String).isEmpty()) {
                setRequired(required)
            }
        }
    }

    /**
     * Both overrides are no-ops because the widget keeps no displayed value or view id of its own.
     */
    override fun clearValue() {}

    override fun updateViewId(id: Int) {}
}
