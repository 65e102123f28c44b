package gr.dorbeno.sfa.reports;

/**
 * The query of a chart and the columns it reads. selectQuery is the query as configured, query the
 * one that runs (selectQuery plus the filter and grouping added on top of it).
 */
public class ChartDefinition {

    public final String selectQuery;
    public String query;
    public final String xDisplayColumn;
    public final String xTargetColumn;
    public final String yColumn;
    public final String filterColumn;
    public final String groupByColumn;

    public ChartDefinition(String selectQuery, String xDisplayColumn, String xTargetColumn, String yColumn,
                           String filterColumn, String groupByColumn) {
        this.selectQuery = selectQuery;
        this.xDisplayColumn = xDisplayColumn;
        // Without a target column the displayed value is also the one targeted.
        this.xTargetColumn = xTargetColumn != null ? xTargetColumn : xDisplayColumn;
        this.yColumn = yColumn;
        this.filterColumn = filterColumn;
        this.groupByColumn = groupByColumn;
        this.query = groupByColumn != null ? selectQuery + " group by " + groupByColumn : selectQuery;
    }
}
