/*
 * Shows a DetailsViewFragment inside a card, built from the item's filePath and the current
 * context row. The layout is inflated at construction, but the fragment is created and committed
 * only in onInitializationFinished. For that reason, setFragmentManager and setData must be called
 * before it. updateUI then pushes a new row into the same fragment and needs
 * onInitializationFinished to have run.
 */
package gr.dorbeno.sfa.screens.dashboard.dashboarditems.items;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;
import gr.dorbeno.sfa.screens.details.DetailsViewFragment;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;

import java.util.ArrayList;

public class DetailsDashboardView extends DashboardItemView {

    private CardView mCard;
    private DetailsViewFragment mDetailsFragment;

    public DetailsDashboardView(Context context, DashboardItem data, DashboardCommand command, ArrayList<PassedParamForCommand> params) {
        super(context, data, command, params);
        initialize();
    }

    public DetailsDashboardView(Context context, DashboardItem data, DashboardCommand command, AttributeSet attrs) {
        super(context, data, command, attrs);
        initialize();
    }

    public DetailsDashboardView(Context context, DashboardItem data, DashboardCommand command, AttributeSet attrs, int defStyleAttr) {
        super(context, data, command, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // Inflating into this view makes the container id used by the fragment transaction exist
        // before onInitializationFinished runs.
        inflate(getContext(), R.layout.view_dashboard_detailsview, this);
        mCard = findViewById(R.id.view_dashboard_detailsview_card);
    }

    @Override
    public void onInitializationFinished() {
        FragmentManager fragmentManager = mFragmentManager;
        // The row passed here is whatever setData stored last; updateUI later replaces it without
        // recreating the fragment.
        mDetailsFragment = DetailsViewFragment.newInstance(mItem.filePath, mContextRow, null);
        // replace swaps out any fragment already in the container, and commit only schedules the
        // transaction rather than running it at once.
        fragmentManager.beginTransaction()
                .replace(R.id.view_dashboard_detailsview_container, mDetailsFragment)
                .commit();
    }

    @Override
    public void updateUI() {
        // Requires onInitializationFinished to have set mDetailsFragment first.
        mDetailsFragment.updateData(mContextRow);
    }
}
