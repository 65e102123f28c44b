/*
 * Opens the line user-field dialog for a list row after writing, into every stored item, the
 * lookup tables the dialog reads. An OrderStore selects the user-field tables with domain "18";
 * any other store selects the CRM tables with domain "5". The dialog is read-only when the command
 * asks for it or when the order manager reports a fast document.
 */
package gr.dorbeno.sfa.documents.order.listcommands

import gr.dorbeno.sfa.SFA
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.documents.order.OrderManager
import gr.dorbeno.sfa.documents.order.store.OrderStore
import gr.dorbeno.sfa.modules.udf.LineUDF
import gr.dorbeno.sfa.screens.document.activities.DocumentScreen
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver
import gr.dorbeno.sfa.utils.errors.ErrorReporter
import gr.dorbeno.sfa.utils.store.Store
import gr.dorbeno.sfa.utils.getBool

class AddExtraFieldCommand : ListItemCommand {

    companion object {
        const val TAG = "extra_field"
        const val TAG_PARAM = "extra_field_with_param"
        const val TAG_READ_ONLY = "extra_field_readonly"
    }

    private val readOnly: Boolean

    constructor(command: CustomViewCommandDefinition, readOnly: Boolean) : super(command) {
        this.readOnly = readOnly
    }

    /**
     * A definition without a read-only value gives false, as getBool reads null.
     */
    constructor(command: CustomViewCommandDefinition, resolver: VariableResolver?, data: CursorRow?) : super(command) {
        this.readOnly = (
            if (resolver != null) {
                if (command.readOnly?.startsWith("@") == true) {
                    resolver.resolve(command.readOnly.substring(1), data)
                } else {
                    command.readOnly
                }
            } else {
                command.readOnly
            }
        ).getBool()
    }

    override fun execute(data: CursorRow, store: Store) {
        super.execute(data, store)

        try {

            val tableName: String
            val tableKey: String
            val tableDomain: String
            val titlesTable: String

            // The four values are chosen together, so each store type gets one matching set of
            // table, key, domain and titles table.
            if (store is OrderStore) {
                tableName = "UserFieldLookups"
                tableKey = "UserFieldLookupId"
                tableDomain = "18"
                titlesTable = "UserFields"
            } else {
                tableName = "CrmUserFieldLookups"
                tableKey = "CrmUserFieldLookupId"
                tableDomain = "5"
                titlesTable = "CrmUserFields"
            }

            // Lookup table info for the extra fields of each stored item
            store.getStoredItems(true).forEach {
                it.data.mData["tableNameLookups"] = tableName
                it.data.mData["tableKeyLookups"] = tableKey
                it.data.mData["domain"] = tableDomain
                it.data.mData["titlesTable"] = titlesTable
            }

            // False when the context is not a DocumentScreen or its manager is not an
            // OrderManager, so only the command's flag decides read-only then.
            val isFastDoc = (((mParentWidget?.view?.context as? DocumentScreen)?.vm?.manager as? OrderManager)?.isFastDocument() ?: false)

            // With no current activity the dialog is skipped; any exception thrown above is
            // reported rather than passed on.
            LineUDF.newInstance(store, mData, readOnly || isFastDoc).show(SFA.Activity?.supportFragmentManager ?: return, "field_details")

        } catch (e: Exception) {
            ErrorReporter.reportError(e)
        }
    }
}
