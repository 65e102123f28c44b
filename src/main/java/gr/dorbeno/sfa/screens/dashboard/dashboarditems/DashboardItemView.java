/*
 * Base view for a dashboard entry: a RelativeLayout holding the DashboardItem, its owning
 * DashboardCommand and the passed parameters. The cursor row, fragment manager, parent fragment
 * and binding handler are set later through setters. Subclasses build their layout in their
 * constructors and read the later fields in onInitializationFinished, updateUI or event handlers,
 * so those setters must be called first. Binding-parent notifications get no-op defaults, and
 * ParentChangeListener lets an item report its own row changes or clearing.
 */
package gr.dorbeno.sfa.screens.dashboard.dashboarditems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import gr.dorbeno.sfa.appspecific.appointments.handlers.BindingChangeListener;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;

import java.util.ArrayList;

public abstract class DashboardItemView extends RelativeLayout implements BindingChangeListener {
    private static final String TAG = "DashboardItemView";
    /**
     * Current row for this item, set through setData and read by subclasses when they load or act.
     */
    protected CursorRow mContextRow;
    public DashboardItem mItem;
    protected DashboardCommand mCommand;
    protected ArrayList<PassedParamForCommand> mParams;
    protected FragmentManager mFragmentManager;
    /**
     * Int kept for callers through setStoredId and getStoredId; nothing else in this class reads
     * it.
     */
    private int mStoredID;
    protected Fragment mParentFragment;
    protected ParentChangeListener mBindingHandler;

    /**
     * Runs in every constructor right after super, so mItem and mCommand are set before a subclass
     * constructor's own setup reads them.
     */
    private void initialize(DashboardItem data, DashboardCommand command, ArrayList<PassedParamForCommand> params) {
        this.mItem = data;
        this.mCommand = command;
        this.mParams = params;
    }

    public DashboardItemView(Context context, DashboardItem data, DashboardCommand command, ArrayList<PassedParamForCommand> params) {
        super(context);
        initialize(data, command, params);
    }

    /**
     * The AttributeSet constructors store null params, so subclasses cannot assume mParams is
     * non-null.
     */
    public DashboardItemView(Context context, DashboardItem data, DashboardCommand command, AttributeSet attrs) {
        super(context, attrs);
        initialize(data, command, null);
    }

    public DashboardItemView(Context context, DashboardItem data, DashboardCommand command, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(data, command, null);
    }

    /**
     * Implemented by whoever coordinates bound items; an item calls it with its own DashboardItem
     * so the receiver knows which parent changed.
     */
    public interface ParentChangeListener {
        void onChange(DashboardItem item, CursorRow row);

        void onCleared(DashboardItem item);
    }

    /**
     * Only stores the row. DetailsDashboardView reads it in onInitializationFinished and updateUI,
     * and GenericActionDashboardView reads it on click.
     */
    public void setData(CursorRow data) {
        this.mContextRow = data;
    }

    public abstract void onInitializationFinished();

    public abstract void updateUI();

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    public void setParentFragment(Fragment parent) {
        this.mParentFragment = parent;
    }

    /**
     * The handler told when this item's selection changes, so items bound to it can follow.
     */
    public void setBindingHandler(ParentChangeListener bindingHandler) {
        this.mBindingHandler = bindingHandler;
    }

    /**
     * Items that do not follow a parent item ignore its changes; bound items override these.
     */
    @Override
    public void onBindingParentChanged(CursorRow data) {
    }

    @Override
    public void onBindingParentCleared() {
    }

    public void setStoredId(int id) {
        this.mStoredID = id;
    }

    public int getStoredId() {
        return this.mStoredID;
    }
}
