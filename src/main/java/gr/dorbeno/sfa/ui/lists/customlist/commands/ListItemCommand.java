/*
 * Base for commands run on a list item. The constructor keeps the definition. execute stores the
 * row, the store and a column browser used for binding resolution. Subclasses report back through
 * listeners registered with addCommandExecutionListener.
 */
package gr.dorbeno.sfa.ui.lists.customlist.commands;

import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.header.SortingCommandListener;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.ColumnDataBrowser;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.store.Store;

import java.util.ArrayList;

/**
 * Base class for the commands that run on a list item.
 * <p>
 * Subclasses call execute() of this class first, set mRequiresRefresh once the item
 * needs a refresh and notify the listeners when they are finished.
 */
public abstract class ListItemCommand {

    protected final CustomViewCommandDefinition mCommand;
    /**
     * Set by execute and null until then, so subclass callbacks and resolve depend on execute
     * having run first.
     */
    protected CursorRow mData;
    protected ArrayList<CommandExecutionListener> mListeners;
    /**
     * Nothing in this class resets it, so once a subclass sets it, it stays true for this object.
     */
    protected boolean mRequiresRefresh;
    protected SortingCommandListener mSortingListener;
    protected LayoutWidget mParentWidget;
    protected Store mStore;
    private ColumnDataBrowser browser;

    public ListItemCommand(CustomViewCommandDefinition command) {
        mCommand = command;
        mListeners = new ArrayList<>();
    }

    public void execute(CursorRow data, Store store) {
        mData = data;
        mStore = store;
        browser = new RowColumnBrowser(data);
    }

    public boolean getRequiresRefresh() {
        return mRequiresRefresh;
    }

    public CursorRow getData() {
        return mData;
    }

    /**
     * Resolves bindings in the text against the row from the last execute call; a null input
     * returns null without touching the browser.
     */
    protected String resolve(String what) {
        if (what == null) {
            return null;
        }
        return DataBindingResolver.resolve(what, browser);
    }

    /**
     * Listeners are called in the order they were added, and a listener added twice is called
     * twice.
     */
    protected void triggerOnFinished() {
        for (CommandExecutionListener listener : mListeners) {
            listener.onFinished(this);
        }
    }

    /**
     * Notifies the listeners that the item is removed.
     * @param item The item that needs to be removed
     */
    protected void triggerOnItemRemoved(CursorRow item) {
        for (CommandExecutionListener listener : mListeners) {
            listener.onRemoveItem(item);
        }
    }

    protected void triggerOnItemAdded(CursorRow item) {
        for (CommandExecutionListener listener : mListeners) {
            listener.onAddItem(item);
        }
    }

    /**
     * Returns this so registrations can be chained onto construction.
     */
    public ListItemCommand addCommandExecutionListener(CommandExecutionListener listener) {
        mListeners.add(listener);
        return this;
    }

    public void setParentWidget(LayoutWidget parentWidget) {
        mParentWidget = parentWidget;
    }

    public void setSortingListener(SortingCommandListener sortingListener) {
        mSortingListener = sortingListener;
    }

    public interface CommandExecutionListener {
        void onFinished(ListItemCommand command);
        void onRemoveItem(CursorRow item);
        void onAddItem(CursorRow item);
    }
}
