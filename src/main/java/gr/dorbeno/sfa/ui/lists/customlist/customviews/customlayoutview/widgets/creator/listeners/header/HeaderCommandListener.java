/*
 * Header listener that runs commands through BaseCommandListener's trigger flow with no store and
 * no local handling. It attaches the sorting listener to each command just before that command
 * executes, so the command holds the sorting callback.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.header;

import android.content.Context;

import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.BaseCommandListener;

public class HeaderCommandListener extends BaseCommandListener {

    private final SortingCommandListener mSortingListener;

    public HeaderCommandListener(Context context, SortingCommandListener sortingListener) {
        super(context, null);
        mSortingListener = sortingListener;
    }

    @Override
    protected boolean executeLocalListItemCommand(ListItemCommand command) {
        return false;
    }

    @Override
    protected void onListItemCommandFinished(ListItemCommand command) {

    }

    @Override
    protected void preExecute(ListItemCommand command) {
        super.preExecute(command);
        // Runs after the base preExecute and before execute. onCommandTriggered calls preExecute
        // only for commands not handled locally, which here is every command.
        command.setSortingListener(mSortingListener);
    }
}
