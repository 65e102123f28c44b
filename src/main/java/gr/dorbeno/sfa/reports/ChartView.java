/*
 * Hosts a chart inside a dashboard item view and ties it to the item's binding parent. The
 * constructor builds a ChartHandler from the item's query and column settings, adds its chart so
 * that it fills the view, and forwards entry selection or clearing to the binding handler. When
 * the parent row changes or is cleared, the handler's definition query is rebuilt from the base
 * select query and the data is refreshed through updateUI.
 */
package gr.dorbeno.sfa.reports;

import android.content.Context;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;

import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;

import java.util.ArrayList;

public class ChartView extends DashboardItemView {

    protected ChartHandler mChartHandler;

    public ChartView(Context context, DashboardItem item, DashboardCommand command, ArrayList<PassedParamForCommand> passedParams) {
        super(context, item, command, passedParams);

        initialize();
    }

    /**
     * Runs from the constructor after super, so mItem is already set; its query and column names
     * become the ChartDefinition that the handler reads later.
     */
    private void initialize() {

        ChartDefinition definition = new ChartDefinition(mItem.chartQuery, mItem.xDisplayColumn, mItem.xTargetColumn, mItem.yColumn, mItem.filterColumn, mItem.groupByColumn);

        mChartHandler = new ChartHandler.Builder(getContext())
                .setChartType(ChartHandler.ChartType.getChartType(mItem.chartType))
                .setOnResultListener(new ChartHandler.onChartEntrySelectedListener() {
                    @Override
                    public void onChartEntrySelected(CursorRow cursorRow) {
                        // The binding handler may be absent, in which case a selection affects
                        // only the chart itself.
                        if (mBindingHandler != null)
                            mBindingHandler.onChange(mItem, cursorRow);
                    }

                    @Override
                    public void onSelectionCleared() {
                        if (mBindingHandler != null)
                            mBindingHandler.onCleared(mItem);
                    }
                })
                .setDefinition(definition)
                .create();

        Chart chart = mChartHandler.createChart();
        // Both dimensions match the parent, so the chart fills the item view.
        chart.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        addView(chart);
    }

    @Override
    public void updateUI() {
        mChartHandler.setData();
    }

    @Override
    public void onBindingParentChanged(CursorRow cursorRow) {

        // Starting again from selectQuery on every change keeps earlier where or group by clauses
        // from piling up. Example: selectQuery "select a, sum(b) from t", filterColumn "c", row
        // value x'y and groupByColumn "a" give "select a, sum(b) from t where c='x''y' group by
        // a".
        mChartHandler.definition.query = mChartHandler.definition.selectQuery;
        if (mChartHandler.definition.filterColumn != null) {
            // quotes inside the value are doubled so it stays a single SQL literal
            mChartHandler.definition.query = mChartHandler.definition.query + " where " + mChartHandler.definition.filterColumn + "='" +
                    String.valueOf(cursorRow.get(mChartHandler.definition.filterColumn)).replace("'", "''") + "'";

        }
        // The group by is appended after the where clause, the order SQL requires.
        if (mChartHandler.definition.groupByColumn != null) {
            mChartHandler.definition.query = mChartHandler.definition.query + " group by " + mChartHandler.definition.groupByColumn;
        }
        updateUI();
    }

    @Override
    public void onBindingParentCleared() {
        // With no parent row the filter is dropped and only the grouping is kept, so the chart
        // covers every row of the base query.
        mChartHandler.definition.query = mChartHandler.definition.selectQuery;
        if (mChartHandler.definition.groupByColumn != null) {
            mChartHandler.definition.query = mChartHandler.definition.query + " group by " + mChartHandler.definition.groupByColumn;
        }
        updateUI();
    }

    @Override
    public void onInitializationFinished() {
    }
}
