/*
 * Holds the clauses of a SQL query as separate strings and joins them into one statement in
 * toString. Callers set the clauses through the Builder or the setters, may run
 * resolveDataBindings over some of them, and then call toString. toString builds the text,
 * replaces [[name]] placeholders from the params list, and finally passes the result through
 * QueryUtils.resolveQuery for $$...$$ tokens. The type is Parcelable, and copy and getLimitedQuery
 * produce variants that share the same params list.
 */
package gr.dorbeno.sfa.utils.query;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.ColumnDataBrowser;

import java.util.ArrayList;

public class QueryParts implements Parcelable {

    /**
     * Row cap that getLimitedQuery applies when the query has no usable limit or a larger one.
     */
    public static final int QUERY_PERFORMANCE_LIMIT = 200;

    public String select;
    public String initialFilter;
    public String orderBy;
    public String groupBy;
    public String limit;
    public String additionalFilter;
    public String filterToUseWhenNoAdditionalFilter;
    /**
     * Placeholder values applied in toString; when null or empty, no [[...]] substitution happens.
     */
    private ArrayList<EntityQueryParam> mParams;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so any new field must be
     * added at the same position in both methods.
     */
    protected QueryParts(Parcel in) {
        select = in.readString();
        initialFilter = in.readString();
        orderBy = in.readString();
        groupBy = in.readString();
        limit = in.readString();
        additionalFilter = in.readString();
        filterToUseWhenNoAdditionalFilter = in.readString();
        mParams = in.createTypedArrayList(EntityQueryParam.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(select);
        dest.writeString(initialFilter);
        dest.writeString(orderBy);
        dest.writeString(groupBy);
        dest.writeString(limit);
        dest.writeString(additionalFilter);
        dest.writeString(filterToUseWhenNoAdditionalFilter);
        dest.writeTypedList(mParams);
    }

    public static final Creator<QueryParts> CREATOR = new Creator<QueryParts>() {
        @Override
        public QueryParts createFromParcel(Parcel in) {
            return new QueryParts(in);
        }

        @Override
        public QueryParts[] newArray(int size) {
            return new QueryParts[size];
        }
    };

    public QueryParts() {
    }

    /**
     * Only these five clauses go through DataBindingResolver. additionalFilter,
     * filterToUseWhenNoAdditionalFilter and the params stay as they are, and the context argument
     * is not used.
     */
    public void resolveDataBindings(Context context, ColumnDataBrowser browser) {
        select = DataBindingResolver.resolveEverything(select, browser);
        initialFilter = DataBindingResolver.resolveEverything(initialFilter, browser);
        orderBy = DataBindingResolver.resolveEverything(orderBy, browser);
        groupBy = DataBindingResolver.resolveEverything(groupBy, browser);
        limit = DataBindingResolver.resolveEverything(limit, browser);
    }

    @Override
    public String toString() {

        StringBuilder query = new StringBuilder();
        query.append(select);

        // A filter counts as absent when StringExtKt.isNullOrBlank reports true for it.
        boolean hasInitialFilter = !StringExtKt.isNullOrBlank(initialFilter);
        boolean hasAdditionalFilter = !StringExtKt.isNullOrBlank(additionalFilter);
        boolean hasFilterToUseWhenNoAdditionalFilter = !StringExtKt.isNullOrBlank(filterToUseWhenNoAdditionalFilter);

        if (hasInitialFilter) {
            query.append(" \n WHERE ");
            // initialFilter is wrapped in parentheses only when an additional filter will be ANDed
            // after it.
            query.append(hasAdditionalFilter ? "(" + initialFilter + ")" : initialFilter);
        }

        // At most one WHERE is emitted. With an initial filter, the additional filter is ANDed on.
        // Without one, the additional filter stands alone. filterToUseWhenNoAdditionalFilter is
        // used only when both others are absent, and it is ignored whenever initialFilter is set.
        // E.g. initialFilter blank, additionalFilter blank and fallback "x=1" give " WHERE x=1".
        if (hasInitialFilter && hasAdditionalFilter) {
            // Both filters are parenthesised, so an OR inside either stays within its own filter.
            query.append("   AND (");
            query.append(additionalFilter);
            query.append(")");
        } else if (!hasInitialFilter && hasAdditionalFilter) {
            query.append(" \n WHERE ");
            query.append(additionalFilter);
        } else if (!hasInitialFilter && hasFilterToUseWhenNoAdditionalFilter) {
            query.append(" \n WHERE ");
            query.append(filterToUseWhenNoAdditionalFilter);
        }

        // Clauses are appended in SQL order: GROUP BY, then ORDER BY, then LIMIT.
        if (!StringExtKt.isNullOrBlank(groupBy)) {
            query.append(" \n GROUP BY ");
            query.append(groupBy);
        }

        if (!StringExtKt.isNullOrBlank(orderBy)) {
            query.append(" \n ORDER BY ");
            query.append(orderBy);
        }

        // The limit text is appended as given; it is only parsed as a number in getLimitedQuery.
        if (!StringExtKt.isNullOrBlank(limit)) {
            query.append(" \n LIMIT ");
            query.append(limit);
        }

        String resolvedQuery = query.toString();

        // Placeholders are replaced after the whole statement is built, so a [[name]] token may
        // appear in any clause, and each param replaces every occurrence of its token. Params
        // apply in list order. A param whose value is null makes String.replace throw a
        // NullPointerException.
        if (mParams != null && mParams.size() > 0) {
            for (EntityQueryParam param : mParams) {
                resolvedQuery = resolvedQuery.replace("[[" + param.name + "]]", param.value);
            }
        }

        // $$...$$ tokens are resolved last, so they may come from param values as well as from the
        // clauses.
        return QueryUtils.resolveQuery(resolvedQuery);
    }

    /**
     * Copies field references only. The params list object is shared, so adding to or removing
     * from it through either instance affects both.
     */
    public QueryParts copy() {

        QueryParts query = new QueryParts();
        query.select = select;
        query.initialFilter = initialFilter;
        query.orderBy = orderBy;
        query.groupBy = groupBy;
        query.limit = limit;
        query.additionalFilter = additionalFilter;
        query.filterToUseWhenNoAdditionalFilter = filterToUseWhenNoAdditionalFilter;
        query.mParams = mParams;

        return query;
    }

    public void setInitialFilter(String initialFilter) {
        this.initialFilter = initialFilter;
    }

    public void setFilterToUseWhenNoAdditionalFilter(String filterToUseWhenNoAdditionalFilter) {
        this.filterToUseWhenNoAdditionalFilter = filterToUseWhenNoAdditionalFilter;
    }

    public void setParams(ArrayList<EntityQueryParam> params) {
        this.mParams = params;
    }

    /**
     * Returns null when the parsed limit is nonzero and at most 200, negatives included, since no
     * tighter cap is needed. Otherwise it returns a copy whose limit is "200". For example, limit
     * "50" gives null, limit "500" gives a copy with "200", and a null or non-numeric limit parses
     * to 0 and also gives a copy with "200".
     */
    public QueryParts getLimitedQuery() {
        QueryParts queryParts = this.copy();
        int limit = 0;
        try {
            // Integer.parseInt throws on null or non-numeric text; catching it leaves limit at 0,
            // which is treated as "no limit".
            limit = Integer.parseInt(queryParts.limit);
        } catch (Exception ignored) {
        }
        if (limit != 0 && limit <= QUERY_PERFORMANCE_LIMIT)
            return null;
        queryParts.limit = String.valueOf(QUERY_PERFORMANCE_LIMIT);
        return queryParts;
    }

    public void setAdditionalFilter(String additionalFilter) {
        this.additionalFilter = additionalFilter;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    /**
     * Fills a single QueryParts instance; build returns that same instance, so builder calls made
     * after build keep changing the built query.
     */
    public static class Builder {

        private final QueryParts mQuery = new QueryParts();

        public Builder select(String select) {
            mQuery.select = select;
            return this;
        }

        public Builder where(String initialFilter) {
            mQuery.initialFilter = initialFilter;
            return this;
        }

        public Builder additionalWhere(String additionalFilter) {
            mQuery.additionalFilter = additionalFilter;
            return this;
        }

        public Builder orderBy(String orderBy) {
            mQuery.orderBy = orderBy;
            return this;
        }

        public Builder groupBy(String groupBy) {
            mQuery.groupBy = groupBy;
            return this;
        }

        public Builder setParams(ArrayList<EntityQueryParam> params) {
            mQuery.mParams = params;
            return this;
        }

        /**
         * Copies the other query's params into a new list, so later changes to either list stay
         * separate. The source params must be non-null, because addAll(null) throws a
         * NullPointerException.
         */
        public Builder getParamsFrom(QueryParts queryParts) {
            mQuery.mParams = new ArrayList<>();
            mQuery.mParams.addAll(queryParts.mParams);
            return this;
        }

        public QueryParts build() {
            return mQuery;
        }
    }
}
