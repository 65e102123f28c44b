/*
 * Runs every command built by BaseCommandListener's trigger flow straight through to execute, with
 * no store, no locally handled commands and no extra work when a command finishes.
 */
package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners;

import android.content.Context;

import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand;

public class DefaultCommandListener extends BaseCommandListener {


    public DefaultCommandListener(Context context) {
        super(context, null);
    }

    @Override
    protected boolean executeLocalListItemCommand(ListItemCommand command) {
        // Returning false sends each created command down the execute path.
        return false;
    }

    @Override
    protected void onListItemCommandFinished(ListItemCommand command) {

    }

    @Override
    protected void preExecute(ListItemCommand command) {
        super.preExecute(command);
    }
}
