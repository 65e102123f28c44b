/*
 * Shows a dashboard item as one of several layouts described in a definition file, with a button
 * that cycles between them. After the base class finishes initializing, load parses the definition
 * in the background, then on the UI thread builds the current layout's view and calls loadData.
 * loadData reads the layout's entity row in the background and passes it into that view. Clicks on
 * the view run matching actions from the definition. Commands raised by widgets are built by a
 * factory, and when one finishes the data change listener is notified.
 */
package gr.dorbeno.sfa.screens.dashboard.dashboarditems.items.customview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.CommandExecutor;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.commands.appcommands.components.ViewEventHandler;
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommand;
import gr.dorbeno.sfa.ui.lists.customlist.commands.ListItemCommandFactory;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.CustomLayoutViewLoader;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.CustomLayoutView;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.LayoutWidget;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.customlayoutview.widgets.creator.listeners.CommandListener;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.definitions.CustomViewCommandDefinition;
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableResolver;
import gr.dorbeno.sfa.utils.UIUtils;
import gr.dorbeno.sfa.utils.async.AsyncUtils;

import java.util.ArrayList;

public class CustomDashboardView extends DashboardItemView implements View.OnClickListener, CommandListener, ListItemCommand.CommandExecutionListener {
    /**
     * Survives reloads: load only falls back to the first layout while this is null, so
     * switchContent sets it before rebuilding and the chosen layout is kept.
     */
    CustomViewLayout mCurrentLayout;
    private FrameLayout mContent;
    private Button mSwitchView;
    private CustomLayoutView mCustomView;
    private CustomDashboardViewDefinition mDefinition;
    private DataChangeListener mListener;

    public CustomDashboardView(Context context, DashboardItem item) {
        // No command is available in this constructor, so the base gets a null command and an
        // empty parameter list.
        super(context, item, null, new ArrayList<PassedParamForCommand>());

        initialize();
    }

    public CustomDashboardView(Context context, DashboardItem item, DashboardCommand command, ArrayList<PassedParamForCommand> params) {
        super(context, item, command, params);

        initialize();
    }

    public CustomDashboardView(Context context, DashboardItem item, DashboardCommand command, AttributeSet attrs) {
        super(context, item, command, attrs);

        initialize();
    }

    public CustomDashboardView(Context context, DashboardItem item, DashboardCommand command, AttributeSet attrs, int defStyleAttr) {
        super(context, item, command, attrs, defStyleAttr);

        initialize();
    }

    private void initialize() {
        inflate(getContext(), R.layout.view_dashboard_customview, this);

        mContent = (FrameLayout) findViewById(R.id.view_dashboard_content);
        mSwitchView = (Button) findViewById(R.id.view_dashboard_switch);
        mSwitchView.setOnClickListener((v) -> switchContent());
    }

    @Override
    public void onInitializationFinished() {
        load();
    }

    private void load() {
        load(false);
    }

    /**
     * With refresh, the current view is detached and the switch button hidden, and mCustomView is
     * cleared so the guard below lets a full reload run.
     */
    private void load(boolean refresh) {
        try {
            if (refresh) {
                mContent.removeView(mCustomView);
                mSwitchView.setVisibility(GONE);
                mCustomView = null;
            }

            // Without refresh, nothing happens once a view exists; if the last attempt produced no
            // view (for example an empty layout path), the definition is parsed again.
            if (mDefinition == null || mCustomView == null) {
                AsyncUtils.run(new AsyncUtils.AsyncListener() {
                    CustomLayoutViewLoader mViewLoader;

                    @Override
                    public void onRunInBackground() {
                        // Each pass replaces the definition with a freshly parsed one, while
                        // mCurrentLayout may still hold an object from the previous definition.
                        mDefinition = new CustomDashboardViewDefinition();
                        mDefinition.parse(getContext(), mItem.filePath, mParams);
                        mViewLoader = new CustomLayoutViewLoader(getContext());

                        if (mCurrentLayout == null) {
                            mCurrentLayout = mDefinition.getFirstLayout();
                        }
                    }

                    @Override
                    public void onRunInUI() {
                        if (mDefinition == null) {
                            return;
                        }

                        // With no layouts or no layout path no view is built, but the switch
                        // button visibility is still updated below.
                        if (mCurrentLayout != null && !TextUtils.isEmpty(mCurrentLayout.layoutPath) && mViewLoader != null) {
                            mCustomView = mViewLoader.createView(mCurrentLayout.layoutPath, mContextRow);

                            if (mCustomView != null) {
                                mContent.addView(mCustomView);

                                // Registering this view routes layout clicks to onClick and widget
                                // commands to onCommandTriggered.
                                mCustomView.setOnClickListener(CustomDashboardView.this);
                                mCustomView.setCommandListener(CustomDashboardView.this);

                                loadData();
                            }
                        }

                        // The switch button is shown according to whether the definition has more
                        // than one layout.
                        UIUtils.setVisibility(mSwitchView, mDefinition.getLayoutsCount() > 1);
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing until a layout view exists. The entity row and a new loader are prepared in the
     * background, and the row is applied to the view on the UI thread.
     */
    private void loadData() {
        if (mCustomView != null) {
            AsyncUtils.run(new AsyncUtils.AsyncListener() {
                CursorRow mEntityData;
                CustomLayoutViewLoader mViewLoader;

                @Override
                public void onRunInBackground() {
                    try {
                        mEntityData = loadEntity();

                        mViewLoader = new CustomLayoutViewLoader(getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRunInUI() {
                    try {
                        // If the background step failed, mViewLoader is null here and the
                        // exception is ignored, so the view keeps its previous data.
                        mViewLoader.updateData(mCustomView, mEntityData);
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * Uses the entity named by the current layout, or the definition's first entity when none
     * matches, or an empty row when the definition has no entities. The caller only gets here
     * while mCurrentLayout is set, because a view is built only for a non-null layout.
     */
    private CursorRow loadEntity() {
        ViewEntity mainViewEntity = mDefinition.getEntityFromIdOrDefault(mCurrentLayout.entityID);

        if (mainViewEntity == null) {
            return new CursorRow();
        }

        return mainViewEntity.load(getContext(), mContextRow);
    }

    @Override
    public void updateUI() {
        // Only refreshes the data of the existing view; the definition is not parsed again and the
        // view is not rebuilt.
        loadData();
    }

    /**
     * A layout-level onclick runs its action once per click and skips the event handlers.
     * Otherwise matching runs once for each event handler.
     */
    @Override
    public void onClick(View v) {
        // Clicks before the definition has been parsed are ignored.
        if (mDefinition == null) {
            return;
        }

        if (mCurrentLayout != null && !TextUtils.isEmpty(mCurrentLayout.onClickCommand)) {
            for (ContextAction action : mDefinition.getActions()) {
                // Every action whose name equals the onclick value runs, so duplicate action names
                // run more than once.
                if (!TextUtils.isEmpty(action.actionName) && action.actionName.equals(mCurrentLayout.onClickCommand)) {
                    CommandExecutor.executeCommand(UIUtils.getActivity(this), action, mContextRow);
                }
            }
            return;
        }

        ArrayList<ViewEventHandler> handlers = mDefinition.getEventHandlers();
        for (ViewEventHandler handler : handlers) {
            String eventName = handler.eventName;
            String command = handler.command;
            // The "action:" prefix is stripped only for onClick handlers, so "action:save" is
            // matched as "save". Handlers are not filtered by event name, so any handler whose
            // command equals an action name also runs on click.
            if (command != null && eventName.equalsIgnoreCase("onClick") && command.startsWith("action:")) {
                command = command.substring("action:".length());
            }

            ArrayList<ContextAction> actions = mDefinition.getActions();
            for (ContextAction action : actions) {
                if (!TextUtils.isEmpty(action.actionName)) {
                    if (action.actionName.equals(command)) {
                        CommandExecutor.executeCommand(UIUtils.getActivity(this), action, mContextRow);
                    }
                }
            }
        }
    }

    /**
     * Holds a single listener; a new call replaces the previous one, and null stops the
     * notifications.
     */
    public void setDataChangeListener(DataChangeListener listener) {
        mListener = listener;
    }

    private void switchContent() {
        // With zero or one layout the button does nothing; otherwise the next layout is chosen and
        // the whole view is rebuilt.
        if (mDefinition.getLayoutsCount() > 1) {
            mCurrentLayout = mDefinition.getNextLayout(mCurrentLayout);

            load(true);
        }
    }

    @Override
    public void onCommandTriggered(CustomViewCommandDefinition commandDef, CursorRow contextRow, LayoutWidget widget, VariableResolver variables) {
        // When the factory returns null for this definition, the trigger is ignored.
        ListItemCommand command = ListItemCommandFactory.getCommand(getContext(), commandDef, variables, contextRow);

        if (command != null) {
            // Registering here makes onFinished fire when the command completes, which in turn
            // notifies the data change listener.
            command.addCommandExecutionListener(this);
            command.setParentWidget(widget);

            command.execute(contextRow, null);
        }
    }

    @Override
    public void onFinished(ListItemCommand command) {
        // Only the listener is told; this view does not reload its own data here.
        if (mListener != null) {
            mListener.onDataChanged();
        }
    }

    /**
     * Item additions and removals reported by commands are not used by this view.
     */
    @Override
    public void onAddItem(CursorRow cursorRow) {
    }

    @Override
    public void onRemoveItem(CursorRow cursorRow) {
    }

    public interface DataChangeListener {
        void onDataChanged();
    }
}
