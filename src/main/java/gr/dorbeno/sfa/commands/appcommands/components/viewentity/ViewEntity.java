/*
 * Describes one record backed by a table: the path of its XML schema file, plus optional filter,
 * sorting, grouping, limit and named query parameters. It can be built from XML attributes, from a
 * command attribute's children, or restored from a Parcel. getQueryInfo reads and parses the
 * schema file once and caches the query parts, key column and table. load and getInsertQuery both
 * go through that cache. Parameter text is put into the script only when the cache is built, so
 * parameters changed afterwards do not alter the cached script.
 */
package gr.dorbeno.sfa.commands.appcommands.components.viewentity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import gr.dorbeno.sfa.SFA;
import gr.dorbeno.sfa.commands.appcommands.attributes.CommandAttribute;
import gr.dorbeno.sfa.data.xml.XMLLoader;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.db.schema.data.SchemaColumn;
import gr.dorbeno.sfa.db.schema.data.SchemaTable;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.utils.StringExtKt;
import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.data.DataManager;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.files.FileUtils;
import gr.dorbeno.sfa.utils.log.LogCat;
import gr.dorbeno.sfa.utils.query.EntityQueryParam;
import gr.dorbeno.sfa.utils.query.QueryParts;
import gr.dorbeno.sfa.utils.query.QueryUtils;
import gr.dorbeno.sfa.utils.valueselectors.definitions.SelectorsGroupDefinition;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ViewEntity implements Parcelable {
    public String id;
    public String name;
    public String alias;
    public String path;
    public String filters;
    public String sorting;
    public String groupBy;
    public String limit;
    public String initialFilters;
    /**
     * When true, load skips the database and returns an empty CursorRow.
     */
    public boolean dontLoad;
    public boolean ignoreOnSave;
    public SelectorsGroupDefinition saveCondition;
    public String saveLocation;

    /**
     * Built lazily by getQueryInfo and left null after a failure, so a later call tries again. It
     * is neither parcelled nor copied, so restored or copied entities rebuild it.
     */
    private QueryInfo mQueryInfo;
    /**
     * Named parameters. Literal values are put into the schema script and the whole list is handed
     * to the query parts.
     */
    private ArrayList<EntityQueryParam> mQueryParams = new ArrayList<>();

    public ViewEntity(String viewPath) {
        path = viewPath;
    }

    public ViewEntity(XmlPullUtils xrc) {
        name = xrc.getAttributeValue("name");
        path = xrc.getAttributeValue("value");
        sorting = xrc.getAttributeValue("sorting");
        filters = xrc.getAttributeValue("filters");
        initialFilters = xrc.getAttributeValue("initial-filters");
        groupBy = xrc.getAttributeValue("group-by");
        limit = xrc.getAttributeValue("limit");
        alias = xrc.getAttributeValue("as");
        id = xrc.getAttributeValue("id");
        dontLoad = xrc.getBoolAttributeValue("no-load");
        ignoreOnSave = xrc.getBoolAttributeValue("ignore-on-save");
        saveLocation = xrc.getAttributeValue("saveLocation");
    }

    public ViewEntity(CommandAttribute ca) {
        name = ca.name;
        path = ca.value;
        sorting = ca.children.get("sorting");
        filters = ca.children.get("filters");
        initialFilters = ca.children.get("initial-filters");
        groupBy = ca.children.get("group-by");
        limit = ca.children.get("limit");
        alias = ca.children.get("as");
        id = ca.children.get("id");
        dontLoad = StringExtKt.getBool(ca.children.get("no-load"));
        ignoreOnSave = StringExtKt.getBool(ca.children.get("ignore-on-save"));
        saveLocation = ca.children.get("saveLocation");
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. Any reorder or addition has
     * to change both methods together.
     */
    protected ViewEntity(Parcel in) {
        name = in.readString();
        path = in.readString();
        sorting = in.readString();
        filters = in.readString();
        initialFilters = in.readString();
        groupBy = in.readString();
        limit = in.readString();
        alias = in.readString();
        id = in.readString();
        dontLoad = in.readByte() != 0;
        ignoreOnSave = in.readByte() != 0;
        // Pairs with writeTypedList in writeToParcel. The list is replaced by the one read from
        // the parcel.
        mQueryParams = in.createTypedArrayList(EntityQueryParam.CREATOR);
        saveCondition = in.readParcelable(SelectorsGroupDefinition.class.getClassLoader());
        saveLocation = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(sorting);
        dest.writeString(filters);
        dest.writeString(initialFilters);
        dest.writeString(groupBy);
        dest.writeString(limit);
        dest.writeString(alias);
        dest.writeString(id);
        dest.writeByte((byte) (dontLoad ? 1 : 0));
        dest.writeByte((byte) (ignoreOnSave ? 1 : 0));
        dest.writeTypedList(mQueryParams);
        dest.writeParcelable(saveCondition, flags);
        dest.writeString(saveLocation);
    }

    /**
     * Returns the cached info if present. Otherwise it reads the file at path, puts in parameters,
     * parses the XML into a SchemaTable and builds query parts from the select plus any non-empty
     * filter, sorting, group-by and limit. It returns null when the file is missing or any step
     * throws.
     */
    public QueryInfo getQueryInfo() {
        if (mQueryInfo != null) {
            return mQueryInfo;
        }
        try {
            String script = FileUtils.readConfigFile(path);
            // Returns without caching, so the file is looked up again on the next call.
            if (script == null) {
                return null;
            } else {
                // Substitute literal parameter values; values still wrapped in {{ }} are left as placeholders
                for (EntityQueryParam param : mQueryParams) {
                    // Either marker alone skips the value. With name "cust" and value "42", every
                    // "[[cust]]" in the script becomes "42". With value "{{code" nothing is
                    // replaced.
                    if (param.value != null && !(param.value.startsWith("{{") || param.value.endsWith
                            ("}}"))) {
                        script = script.replace("[[" + param.name + "]]", param.value);
                    }
                }
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader
                        (script)));

                SchemaTable table = XMLLoader.INSTANCE.loadTable(doc);
                QueryParts queryParts = new QueryParts();
                queryParts.select = table.getSelectQuery();
                // Null or empty settings leave the matching QueryParts fields at their defaults.
                if (!TextUtils.isEmpty(filters)) {
                    queryParts.setInitialFilter(filters);
                }
                if (!TextUtils.isEmpty(initialFilters)) {
                    queryParts.setFilterToUseWhenNoAdditionalFilter(initialFilters);
                }
                if (!TextUtils.isEmpty(sorting)) {
                    queryParts.orderBy = sorting;
                }
                if (!TextUtils.isEmpty(groupBy)) {
                    queryParts.groupBy = groupBy;
                }
                if (!TextUtils.isEmpty(limit)) {
                    queryParts.limit = limit;
                }
                queryParts.setParams(mQueryParams);

                mQueryInfo = new QueryInfo();
                mQueryInfo.query = queryParts;
                mQueryInfo.keyColumn = table.getKeyColumn();
                mQueryInfo.table = table;
                return mQueryInfo;
            }
        } catch (Exception e) {
            // Every failure is reported and yields null without setting the cache.
            ErrorReporter.reportError(e);
            return null;
        }
    }


    /**
     * Wraps the single row in a DataManager so both overloads share one query path.
     */
    public CursorRow load(Context context, CursorRow row) {
        return load(context, new DataManager(row));
    }

    /**
     * Returns an empty row when dontLoad is set. It returns the first result row when the query
     * matches. It returns null when query info is missing, the table name is blank, no row matches
     * or an error occurs.
     */
    public CursorRow load(Context context, DataManager data) {
        if (dontLoad) {
            return new CursorRow();
        }
        QueryInfo info = getQueryInfo();
        Cursor c = null;
        SQLiteDatabase db = null;
        MainDBHelper dbHelper = null;
        CursorRow res = null;
        if (info == null) {
            return res;
        }

        try {
            if (StringExtKt.isNullOrBlank(info.table.name)) {
                ErrorReporter.reportError(new Exception(Localization.INSTANCE.translate("Δεν βρέθηκε όνομα πίνακα κατά τη φόρτωση οντότητας από %s", path)));
                return res;
            }

            dbHelper = SFA.getDBHelper();
            db = dbHelper.getReadableDatabase();
            CursorRow row = data.getDataRow();
            // Works on a copy of the cached parts for each call.
            QueryParts query = info.query.copy();
            // Binding placeholders in the query text are resolved against the columns of the
            // caller's data row. QueryUtils.resolveQuery then processes the resulting string.
            String strQuery = QueryUtils.resolveQuery(DataBindingResolver.resolveEverything(query.toString(), new
                    RowColumnBrowser(row)));
            LogCat.log(() -> "entity_query " + strQuery);
            c = db.rawQuery(strQuery, null);
            // Only the first row is read; further matches are ignored.
            if (c.getCount() > 0) {
                c.moveToPosition(0);
                res = CursorUtils.getRow(c);
            }
            c.close();
        } catch (Exception e) {
            // NullPointerExceptions are not reported; the method still returns null in that case.
            if (!(e instanceof NullPointerException)) {
                ErrorReporter.reportError(e);
            }
        } finally {
            // Cursor, database and helper are closed whether the query succeeded or threw.
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        return res;
    }

    public void addQueryParam(EntityQueryParam param) {
        mQueryParams.add(param);
    }

    /**
     * Matches names case-insensitively and removes only the first match before appending the new
     * param at the end. For example, params [A, b, C] replaced with B become [A, C, B]. With no
     * match the param is simply added.
     */
    public void replaceQueryParam(EntityQueryParam param) {
        for (int i = 0; i < mQueryParams.size(); i++) {
            if (mQueryParams.get(i).name.equalsIgnoreCase(param
                    .name)) {
                mQueryParams.remove(i);
                break;
            }
        }
        addQueryParam(param);
    }

    /**
     * Returns the live list, so changes made through it affect later queries and parcelling.
     */
    public ArrayList<EntityQueryParam> getQueryParams() {
        return mQueryParams;
    }

    /**
     * Builds a parameterised upsert listing every schema column in getColumns order, with one "?"
     * per column. For table T with columns id and name it returns "insert or replace into T
     * ([id],[name]) values (?,?)". Callers must bind values in that same column order.
     */
    public String getInsertQuery() {
        QueryInfo info = getQueryInfo();
        if (info == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        sb.append("insert or replace into ");
        sb.append(info.table.name);
        sb.append(" (");
        sb2.append(" values (");
        SchemaColumn col;
        for (int i = 0; i < info.table.getColumns().size(); i++) {
            col = info.table.getColumns().get(i);
            if (i > 0) {
                sb.append(",");
                sb2.append(",");
            }
            sb.append("[");
            sb.append(col.name);
            sb.append("]");

            sb2.append("?");
        }
        sb.append(")");
        sb2.append(")");
        return sb.toString() + sb2.toString();
    }

    /**
     * Parameters are copied one by one with EntityQueryParam.copy, while saveCondition is the same
     * object in both entities. The cached QueryInfo is not carried over, so the copy rebuilds it
     * from path on first use.
     */
    public ViewEntity copy() {
        ViewEntity copy = new ViewEntity(this.path);
        copy.name = this.name;
        copy.sorting = this.sorting;
        copy.filters = this.filters;
        copy.initialFilters = this.initialFilters;
        copy.groupBy = this.groupBy;
        copy.limit = this.limit;
        copy.alias = this.alias;
        copy.id = this.id;
        copy.dontLoad = this.dontLoad;
        copy.ignoreOnSave = this.ignoreOnSave;
        copy.saveLocation = this.saveLocation;

        copy.mQueryParams = new ArrayList<>();
        for (EntityQueryParam param : mQueryParams) {
            copy.mQueryParams.add(param.copy());
        }

        copy.saveCondition = this.saveCondition;

        return copy;
    }

    /**
     * Result of getQueryInfo: the query parts, the table's key column and the parsed table schema.
     */
    public static class QueryInfo {
        public QueryParts query;
        public String keyColumn;
        public SchemaTable table;
    }

    /**
     * Lets Android rebuild entities from a Parcel through the protected constructor.
     */
    public static final Creator<ViewEntity> CREATOR = new Creator<ViewEntity>() {
        @Override
        public ViewEntity createFromParcel(Parcel in) {
            return new ViewEntity(in);
        }

        @Override
        public ViewEntity[] newArray(int size) {
            return new ViewEntity[size];
        }
    };
}
