/*
 * Builds a bar or pie chart for a ChartDefinition, fills it from the rows of the definition's
 * query and passes the row behind a tapped entry to a listener. Builder gathers the context, chart
 * type, listener and definition, and create() hands them to the handler. createChart must run
 * before setData, since setData does nothing while mChart is null. setData gives each row the next
 * x position (0, 1, 2…) and records the row's XData under that x in mMapping. The bar axis labels
 * and the selection listener both read mMapping back, and pie entries also carry their XData
 * directly.
 */
package gr.dorbeno.sfa.reports;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.reports.formatters.MyAxisValueFormatter;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Builds a bar or pie chart for a {@link ChartDefinition}, fills it from the definition's query and
 * reports the row behind a picked entry.
 */
public class ChartHandler {

    public enum ChartType {
        BAR, PIE;

        /**
         * "pie" (any case) gives a pie chart; anything else, including null, a bar chart.
         */
        public static ChartType getChartType(String type) {
            return "pie".equalsIgnoreCase(type) ? PIE : BAR;
        }
    }

    /**
     * onChartEntrySelected receives the complete row read for the tapped entry; onSelectionCleared
     * fires when the chart reports that nothing is selected.
     */
    public interface onChartEntrySelectedListener {
        void onChartEntrySelected(CursorRow cursorRow);

        void onSelectionCleared();
    }

    /**
     * One palette is shared by both data sets, and entries take colours from it in order.
     */
    private static final List<Integer> COLORS = Arrays.asList(
            Color.rgb(64, 137, 219), Color.rgb(230, 126, 34), Color.rgb(46, 204, 113),
            Color.rgb(231, 76, 60), Color.rgb(155, 89, 182), Color.rgb(241, 196, 15),
            Color.rgb(26, 188, 156), Color.rgb(127, 140, 141));

    /**
     * This field is public and mutable, and setData reads definition.query on every call. Changing
     * the query and calling setData again therefore redraws the same chart with the new rows.
     */
    public ChartDefinition definition;
    private final Context mContext;
    private final ChartType mChartType;
    private final onChartEntrySelectedListener mListener;
    /**
     * Stays null until createChart runs, and createChart replaces it on each call.
     */
    private Chart<?> mChart;
    /** x position of each entry to the data behind it. */
    private final HashMap<Float, XData> mMapping = new HashMap<>();

    private ChartHandler(Builder builder) {
        mContext = builder.mContext;
        // A builder with no chart type set gives a bar chart.
        mChartType = builder.mChartType != null ? builder.mChartType : ChartType.BAR;
        mListener = builder.mListener;
        definition = builder.mDefinition;
    }

    public Chart createChart() {
        if (mChartType == ChartType.PIE) {
            PieChart pie = new PieChart(mContext);
            pie.setUsePercentValues(false);
            pie.setDrawHoleEnabled(true);
            pie.setEntryLabelColor(Color.BLACK);
            pie.setEntryLabelTextSize(11f);
            mChart = pie;
        } else {
            BarChart bar = new BarChart(mContext);
            bar.setFitBars(true);
            XAxis xAxis = bar.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // A granularity of 1 keeps the axis labels on whole positions, and those are the only
            // keys that exist in mMapping.
            xAxis.setGranularity(1f);
            xAxis.setDrawGridLines(false);
            // Turns an axis value back into its label. At value 2f it looks up the entry from the
            // third row, and a position with no entry or no display value gets an empty label.
            xAxis.setValueFormatter((value, axis) -> {
                XData x = mMapping.get(value);
                return x != null && x.display != null ? x.display : "";
            });
            bar.getAxisLeft().setValueFormatter(new MyAxisValueFormatter());
            bar.getAxisRight().setEnabled(false);
            mChart = bar;
        }
        mChart.getDescription().setEnabled(false);
        mChart.setNoDataText(Localization.INSTANCE.translate("Δεν υπάρχουν δεδομένα"));
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if (mListener == null) return;
                // Pie entries carry their XData as entry data, but bar entries are built without
                // data, so a bar is found again through its x in mMapping.
                XData x = e.getData() instanceof XData ? (XData) e.getData() : mMapping.get(e.getX());
                if (x != null) mListener.onChartEntrySelected(x.row);
            }

            @Override
            public void onNothingSelected() {
                if (mListener != null) mListener.onSelectionCleared();
            }
        });
        return mChart;
    }

    /**
     * Runs the definition's current query and shows its rows: one entry per row, x labelled by the
     * display column, y from the y column.
     */
    @SuppressWarnings("unchecked")
    public void setData() {
        // With no chart, no definition or no query the chart is left exactly as it was.
        if (mChart == null || definition == null || definition.query == null) return;
        // Clearing first keeps positions from a previous query from labelling or answering for the
        // new rows.
        mMapping.clear();
        ArrayList<BarEntry> barEntries = new ArrayList<>();
        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        try {
            SQLiteDatabase db = SFA.getDBHelper().getReadableDatabase();
            try (Cursor cursor = db.rawQuery(definition.query, null)) {
                // x counts the rows from 0, so the fourth row gets x = 3f in both its BarEntry and
                // its mMapping key. These whole-number floats match exactly when they are looked
                // up later.
                float x = 0f;
                while (cursor.moveToNext()) {
                    CursorRow row = CursorUtils.getRow(cursor);
                    // The target column already falls back to the display column in
                    // ChartDefinition, so a target value is read even when none was configured.
                    XData data = new XData(row.getString(definition.xDisplayColumn), row.getString(definition.xTargetColumn), row);
                    float y = row.getFloat(definition.yColumn);
                    mMapping.put(x, data);
                    if (mChartType == ChartType.PIE) {
                        pieEntries.add(new PieEntry(y, data.display, data));
                    } else {
                        barEntries.add(new BarEntry(x, y));
                    }
                    x++;
                }
            }
        } catch (Exception e) {
            // A failure is only reported; the rows read before it are still placed into the chart
            // below.
            ErrorReporter.reportError(e);
        }
        if (mChartType == ChartType.PIE) {
            PieDataSet set = new PieDataSet(pieEntries, "");
            set.setColors(COLORS);
            PieData data = new PieData(set);
            data.setValueTextSize(11f);
            ((Chart<PieData>) mChart).setData(data);
        } else {
            BarDataSet set = new BarDataSet(barEntries, "");
            set.setColors(COLORS);
            BarData data = new BarData(set);
            data.setBarWidth(0.8f);
            ((Chart<BarData>) mChart).setData(data);
        }
        // Asks the chart to recompute from the data just set before the animation redraws it.
        mChart.notifyDataSetChanged();
        mChart.animateY(600, Easing.EasingOption.EaseInOutQuad);
    }

    public static class Builder {
        private final Context mContext;
        private ChartType mChartType;
        private onChartEntrySelectedListener mListener;
        private ChartDefinition mDefinition;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setChartType(ChartType chartType) {
            mChartType = chartType;
            return this;
        }

        public Builder setOnResultListener(onChartEntrySelectedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder setDefinition(ChartDefinition definition) {
            mDefinition = definition;
            return this;
        }

        public ChartHandler create() {
            return new ChartHandler(this);
        }
    }
}
