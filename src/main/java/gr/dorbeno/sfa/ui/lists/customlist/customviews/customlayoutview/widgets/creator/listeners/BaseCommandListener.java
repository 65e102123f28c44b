package gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners;

import android.content.Context;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand;
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommandFactory;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver;
import gr.dorbeno.sfa.utils.store.Store;

/**
 * Template for list item command handling: subclasses decide which commands run locally and get
 * told when the rest finish.
 */
public abstract class BaseCommandListener implements CommandListener, ListItemCommand.CommandExecutionListener {

    protected Context mContext;
    protected Store mStore;

    public BaseCommandListener(Context context, Store store) {
        mContext = context;
        mStore = store;
    }

    @Override
    public final void onCommandTriggered(CustomViewCommandDefinition commandDefinition, CursorRow item, LayoutWidget widget, VariableResolver resolver) {

        // A null command means the definition produced nothing runnable, so the trigger is dropped
        // silently.
        ListItemCommand command = ListItemCommandFactory.getCommand(mContext, commandDefinition, resolver, item);

        if (command == null)
            return;

        // Commands handled locally never get this listener, the widget or preExecute, so
        // onFinished is not called for them.
        if (!executeLocalListItemCommand(command)) {
            // The listener is attached before execute so a command that finishes synchronously
            // still reports back.
            command.addCommandExecutionListener(this);
            command.setParentWidget(widget);
            // Runs after the widget is set and before execute, so subclasses can configure the
            // command last.
            preExecute(command);
            command.execute(item, mStore);
        }
    }

    /**
     * Tries to execute a {@link ListItemCommand} if it is handled locally.
     *
     * @param command A command.
     * @return True if command was handled locally, false otherwise.
     */
    protected abstract boolean executeLocalListItemCommand(ListItemCommand command);

    /**
     * Called after a {@link ListItemCommand} has been finished.
     *
     * @param command A command.
     */
    protected abstract void onListItemCommandFinished(ListItemCommand command);

    protected void preExecute(ListItemCommand command) {
        // Stub for children
    }

    protected void onRefreshPosition(int position) {
        // Stub for children
    }

    @Override
    public final void onFinished(ListItemCommand command) {
        // A refresh is only requested for the row position carried by the command's data;
        // subclasses that ignore positions can leave onRefreshPosition empty.
        if (command.getRequiresRefresh()) {
            onRefreshPosition(command.getData().getPosition());
        }

        // Always runs after any refresh, whether or not a refresh was required.
        onListItemCommandFinished(command);
    }

    @Override
    public void onAddItem(CursorRow item) {
        // Stub for children
    }

    @Override
    public void onRemoveItem(CursorRow item) {
        // Stub for children
    }
}
