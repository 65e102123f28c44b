/*
 * Shows the active sort on a list header by appending an up or down arrow to its text. The current
 * header widget lives in the companion object and is shared by all instances, so each run clears
 * the arrow from the last sorted header before marking the new one.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands

import android.content.Context
import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.db.cursor.CursorRow
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.views.WidgetView
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition
import gr.dorbeno.sfa.utils.store.Store

class SortListCommand(command: CustomViewCommandDefinition?, context: Context) : ListItemCommand(command) {

    private val upArrow: String = context.getString(R.string.arrow_up)
    private val downArrow: String = context.getString(R.string.arrow_down)

    companion object {
        const val TAG = "sort_list"

        // header widget that currently shows the sort arrow
        private var curWidget: WidgetView? = null
    }

    override fun execute(data: CursorRow, store: Store?) {
        super.execute(data,store)
        // strip the arrow from the previously sorted header
        curWidget?.setValue(
                curWidget?.parentWidget?.sourceDefinition?.data?.replace(upArrow, "")?.replace(downArrow, "") ?: "")


        curWidget = mParentWidget.widgetView
        var result = mParentWidget.sourceDefinition.data
        // Stripping the arrows first keeps them from piling up when the same header is sorted
        // again.
        result = result?.replace(upArrow, "")?.replace(downArrow, "") ?: ""

        // Any listener result containing "asc" means ascending, and any other result means
        // descending; a missing listener or a null result gives null and leaves the header with no
        // arrow.
        val state = mSortingListener?.onSortingChanged(mCommand.column)?.contains("asc")

        curWidget?.apply {
            when (state) {
                true -> result += upArrow
                false -> result += downArrow
                null -> {}
            }
            setValue(result)
        }
    }
}
