/*
 * Builds the rows of a spinner from a SQLite query assembled out of SpinnerParams. The base query
 * gets a bracketed WHERE clause, an optional ORDER BY, LIMIT 200, [[name]] substitution and a
 * final pass through QueryUtils.resolveQuery. The full row list lives in mData, which getCount,
 * getPosition and getDatumAt read, while the ArrayAdapter's own contents are refilled by the
 * filter. getPosition can query for a value missing from the list and append it. checkAutoSelect
 * and checkPreSelectedValue read mData and push a chosen value into the parent spinner.
 */
package gr.dorbeno.sfa.ui.views.spinner;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Spinner;

import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.ui.detailsview.definition.itemparser.ComboQueryParam;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;
import gr.dorbeno.sfa.utils.log.LogCat;
import gr.dorbeno.sfa.utils.query.QueryUtils;

import java.util.ArrayList;

public class SpinnerQueryAdapter extends ArrayAdapter<SpinnerDatum> {
	/**
	 * Full unfiltered rows; filtering never shrinks it, so positions and counts refer to this list
	 * rather than to what the filter last published.
	 */
	public ArrayList<SpinnerDatum>	mData;
	/**
	 * Last list published by the filter; starts as a copy of mData.
	 */
	private ArrayList<SpinnerDatum>	mFilteredData;
	private SpinnerParams			mParams;
	private Filter					filter;
	private final Spinner			mParentSpinner;

	/**
	 * The database is queried synchronously here, so the rows exist as soon as the adapter is
	 * built.
	 */
	public SpinnerQueryAdapter(final Context context, final SearchableSpinner parentSpinner, final SpinnerParams params) {
		super(context, android.R.layout.simple_spinner_dropdown_item);
		mParentSpinner = parentSpinner;
		mParams = params;
		mData = createData();
		addAll(mData);
		mFilteredData = new ArrayList<>(mData);
	}

	public SpinnerQueryAdapter(final Context context, final CursorSpinner parentSpinner, final SpinnerParams params) {
		super(context, android.R.layout.simple_spinner_dropdown_item);
		mParentSpinner = parentSpinner;
		mParams = params;
		mData = createData();
		addAll(mData);
		mFilteredData = new ArrayList<>(mData);
	}

	/**
	 * Both the helper and the database are closed by try-with-resources. A missing display or data
	 * column is reported and leaves only the optional empty row. Missing search or initial columns
	 * are reported but rows are still built with null in those fields.
	 */
	private ArrayList<SpinnerDatum> createData() {
		ArrayList<SpinnerDatum> rows = new ArrayList<>();
		try (MainDBHelper dbHelper = new MainDBHelper(getContext()); SQLiteDatabase db = dbHelper.getReadableDatabase()) {
			String queryString = getQueryString();
			try (Cursor cursor = db.rawQuery(queryString, null)) {
				int iDisplay = cursor.getColumnIndex(mParams.displayValue);
				if (iDisplay == -1) {
					ErrorReporter.reportError(new Exception("Column '" + mParams.displayValue + "' was now found"));
				}
				int iData = cursor.getColumnIndex(mParams.dataValue);
				if (iData == -1) {
					ErrorReporter.reportError(new Exception("Column '" + mParams.dataValue + "' was now found"));
				}
				int iSearch = -1;
				if (!TextUtils.isEmpty(mParams.searchValue)) {
					iSearch = cursor.getColumnIndex(mParams.searchValue);
					if (iSearch == -1) {
						ErrorReporter.reportError(new Exception("Column '" + mParams.searchValue + "' was now found"));
					}
				}
				int iInitial = -1;
				if (!TextUtils.isEmpty(mParams.initialDataValue)) {
					iInitial = cursor.getColumnIndex(mParams.initialDataValue);
					if (iInitial == -1) {
						ErrorReporter.reportError(new Exception("Column '" + mParams.initialDataValue + "' was now found"));
					}
				}
				// Added before the early return below, so the blank choice survives a missing
				// column.
				if (mParams.showEmptyValue) {
					rows.add(SpinnerDatum.empty());
				}
				if (iDisplay == -1 || iData == -1) {
					return rows;
				}
				if (cursor.moveToFirst()) {
					do {
						String displayValue = cursor.getString(iDisplay);
						String dataValue = cursor.getString(iData);
						String search = null;
						String initial = null;
						if (iSearch >= 0) {
							search = cursor.getString(iSearch);
						}
						if (iInitial >= 0) {
							initial = cursor.getString(iInitial);
						}
						rows.add(new SpinnerDatum(displayValue, dataValue, search, initial));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				// Any failure replaces the list, dropping even the empty row.
				ErrorReporter.reportError(e);
				rows = new ArrayList<>();
			}
		}
		return rows;
	}

	private String getQueryString() {
		return getQueryString(mParams);
	}

	/** Appends the conditions as one WHERE clause, each in brackets so that an OR inside one stays within it. */
	private static void appendWhere(StringBuilder result, ArrayList<String> conditions) {
		if (!conditions.isEmpty()) {
			result.append("\nWHERE (").append(TextUtils.join(") AND (", conditions)).append(')');
		}
	}

	/**
	 * Example: query "SELECT id,name FROM t", filter "a=1", additionalFilter "b=2 OR c=3", orderBy
	 * "name" gives "SELECT id,name FROM t\nWHERE (a=1) AND (b=2 OR c=3)\nORDER BY name\nLIMIT
	 * 200". WHERE is appended straight after the base query, so that query must end where a WHERE
	 * clause can follow.
	 */
	private String getQueryString(final SpinnerParams params) {
		StringBuilder result = new StringBuilder(params.query);
		ArrayList<String> conditions = new ArrayList<>();
		if (!TextUtils.isEmpty(params.filter)) {
			conditions.add(params.filter);
		}
		if (shouldUseFilterFromBinding(params)) {
			conditions.add(params.bindingFilter);
		}
		if (!TextUtils.isEmpty(params.additionalFilter)) {
			conditions.add(params.additionalFilter);
		}
		appendWhere(result, conditions);
		// Skipped when the base query already contains "order by" in any letter case, so the text
		// never gets two ORDER BY clauses.
		if (!TextUtils.isEmpty(params.orderBy) && !params.query.toLowerCase().contains("order by")) {
			result.append("\nORDER BY ");
			result.append(params.orderBy);
		}
		result.append("\nLIMIT 200");

		// Substitution runs after all clauses are appended, so [[name]] inside filters and orderBy
		// is replaced too. resolvedValue is used when set; otherwise value is used. Every
		// occurrence of the placeholder is replaced.
		if (params.queryParams != null) {
			for (ComboQueryParam comboQueryParam : params.queryParams) {
				if (comboQueryParam.resolvedValue != null) {
					result = new StringBuilder(result.toString().replace("[[" + comboQueryParam.name + "]]", comboQueryParam.resolvedValue));
				} else {
					result = new StringBuilder(result.toString().replace("[[" + comboQueryParam.name + "]]", comboQueryParam.value));
				}
			}
		}

		result = new StringBuilder(QueryUtils.resolveQuery(result.toString()));
		// The lambda needs an effectively final reference, and result is reassigned above.
		final StringBuilder finalResult = result;
		LogCat.log(() -> "spinner query : " + finalResult.toString());
		return result.toString();
	}

	/**
	 * The binding filter reaches the list query only when there is no pre-selected definition or
	 * its bindingMode is null or "ignore". The definition is read from mParams, not from the
	 * params argument.
	 */
	private boolean shouldUseFilterFromBinding(final SpinnerParams params) {
		return !TextUtils.isEmpty(params.bindingFilter)
				&& (mParams.preSelectedValueDefinition == null || mParams.preSelectedValueDefinition.bindingMode == null
						|| mParams.preSelectedValueDefinition.bindingMode.equals("ignore"));
	}

	/**
	 * The pre-selected query gets no ORDER BY, LIMIT or [[name]] substitution. It returns null
	 * without a definition, or when bindingMode is "apply-when-not-null" and there is no binding
	 * filter. The default filter is used only when applyDefaultFilter is set. The binding filter
	 * is used only for a non-null mode other than "ignore". The additional filter is always used
	 * when present.
	 */
	private String getPreSelectedValueQueryString(final SpinnerParams params) {
		if (mParams.preSelectedValueDefinition == null) {
			return null;
		}
		if (mParams.preSelectedValueDefinition.bindingMode != null && mParams.preSelectedValueDefinition.bindingMode.equals("apply-when-not-null")
				&& TextUtils.isEmpty(params.bindingFilter)) {
			return null;
		}
		StringBuilder result = new StringBuilder(mParams.preSelectedValueDefinition.query);
		boolean applyFilter = !TextUtils.isEmpty(params.filter) && mParams.preSelectedValueDefinition.applyDefaultFilter;
		boolean applyBinding = !TextUtils.isEmpty(params.bindingFilter) && mParams.preSelectedValueDefinition.bindingMode != null
				&& !mParams.preSelectedValueDefinition.bindingMode.equals("ignore");
		boolean applyAdditional = !TextUtils.isEmpty(params.additionalFilter);
		ArrayList<String> conditions = new ArrayList<>();
		if (applyFilter) {
			conditions.add(params.filter);
		}
		if (applyBinding) {
			conditions.add(params.bindingFilter);
		}
		if (applyAdditional) {
			conditions.add(params.additionalFilter);
		}
		appendWhere(result, conditions);

		result = new StringBuilder(QueryUtils.resolveQuery(result.toString()));
		final StringBuilder finalResult = result;
		LogCat.log(() -> "spinner presel : " + finalResult.toString());
		return result.toString();
	}

	public void updateData(final SpinnerParams params) {
		// Notifications stay off between clear and addAll so observers never see the empty
		// intermediate state. mFilteredData is not rebuilt here.
		setNotifyOnChange(false);
		mParams = params;
		// This empties the old list object itself, so any reference held to the previous mData
		// through the public field is emptied as well.
		mData.clear();
		clear();
		mData = createData();
		addAll(mData);
		setNotifyOnChange(true);
	}

	@Override
	public Filter getFilter() {
		// One filter instance is created on first use and reused.
		if (filter == null) {
			filter = new CustomFilter();
		}
		return filter;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public int getPosition(final SpinnerDatum datum) {
		// In each row, dataValue is checked first, then searchValue, then initialValue, and the
		// first row that matches wins. A null datum or dataValue skips the scan but still reaches
		// the database lookup.
		String needle = datum == null ? null : datum.dataValue;

		if (needle != null) {
			for (int i = 0; i < mData.size(); i++) {
				SpinnerDatum d = mData.get(i);
				if (needle.equals(d.dataValue)) {
					return i;
				} else if (needle.equals(d.searchValue)) {
					return i;
				} else if (needle.equals(d.initialValue)) {
					return i;
				}
			}
		}
		// A row found by query is appended to both lists without notification. Its index is the
		// old size, for example 5 when mData held 5 rows.
		SpinnerDatum extra = tryFindItemWithQuery(needle);
		if (extra != null) {
			mData.add(extra);
			setNotifyOnChange(false);
			add(extra);
			setNotifyOnChange(true);
			return mData.size() - 1;
		}
		return -1;
	}

	/**
	 * Tries to find the value in the database through the query, for values that are not in the combobox list.
	 */
	private SpinnerDatum tryFindItemWithQuery(final String needle) {
		// The params are cloned so the extra condition does not leak into mParams. The equality
		// test covers dataValue, and searchValue when one is set, and is ANDed onto any existing
		// additional filter. Reusing getQueryString keeps the normal filter, binding filter and
		// LIMIT.
		try (MainDBHelper dbHelper = new MainDBHelper(getContext()); SQLiteDatabase db = dbHelper.getReadableDatabase()) {
			Cursor cursor = null;
			try {
				SpinnerParams params = mParams.clone();
				// Quotes are doubled so the value stays inside the SQL string literal
				String escaped = needle == null ? null : needle.replace("'", "''");
				String filterParam;
				if (TextUtils.isEmpty(params.searchValue)) {
					filterParam = mParams.dataValue + "='" + escaped + "'";
				} else {
					filterParam = "(" + mParams.dataValue + "='" + escaped + "' OR " + mParams.searchValue + "='" + escaped + "')";
				}
				if (TextUtils.isEmpty(params.additionalFilter)) {
					params.additionalFilter = filterParam;
				} else {
					params.additionalFilter = params.additionalFilter + " and " + filterParam;
				}
				cursor = db.rawQuery(getQueryString(params), null);
				// Only exactly one matching row counts; zero or several return null. The datum
				// built here carries no search or initial value.
				if (cursor != null && cursor.getCount() == 1) {
					cursor.moveToFirst();
					String dataValue = cursor.getString(cursor.getColumnIndexOrThrow(mParams.dataValue));
					String displayValue = cursor.getString(cursor.getColumnIndexOrThrow(mParams.displayValue));
					return new SpinnerDatum(displayValue, dataValue, null, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ErrorReporter.reportError(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * An out-of-range index, including -1 from getPosition, yields null instead of throwing.
	 */
	public SpinnerDatum getDatumAt(final int i) {
		try {
			return mData.get(i);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * autoSelect is the list size when exactly one real row exists. With showEmptyValue on,
	 * start=1 and autoSelect=2, so [empty, A] makes autoSelectSingleValue pick A at index 1.
	 * autoSelectFirstValue runs second and picks index start. It is skipped when
	 * disabledOnEmptyParent is set and there is no binding filter. Parents of other types get no
	 * selection.
	 */
	void checkAutoSelect() {
		int start = 0;
		int autoSelect = 1;
		if (mParams.showEmptyValue) {
			start++;
			autoSelect++;
		}
		if (mParentSpinner instanceof CursorSpinner) {
			if (mData.size() == autoSelect && mParams.autoSelectSingleValue) {
				((CursorSpinner) mParentSpinner).setValue(mData.get(autoSelect - 1).dataValue);
			}
			if (mData.size() >= autoSelect && mParams.autoSelectFirstValue) {
				if (!mParams.disabledOnEmptyParent || mParams.bindingFilter != null) {
					((CursorSpinner) mParentSpinner).setValue(mData.get(start).dataValue);
				}
			}
		} else if (mParentSpinner instanceof SearchableSpinner) {
			if (mData.size() == autoSelect && mParams.autoSelectSingleValue) {
				((SearchableSpinner) mParentSpinner).setValue(mData.get(autoSelect - 1).dataValue);
			}
			if (mData.size() >= autoSelect && mParams.autoSelectFirstValue) {
				if (!mParams.disabledOnEmptyParent || mParams.bindingFilter != null) {
					((SearchableSpinner) mParentSpinner).setValue(mData.get(start).dataValue);
				}
			}
		}
	}

	void checkPreSelectedValue() {
		if (mParentSpinner instanceof SearchableSpinner) {
			// A list holding only the empty row still counts as non-empty here.
			if (mParams.preSelectedValueDefinition != null && !mData.isEmpty()) {
				String preSelectedValue = executePreSelectedValueQuery();
				if (preSelectedValue != null) {
					((SearchableSpinner) mParentSpinner).setValue(preSelectedValue);
				}
			}
		}
	}

	private String executePreSelectedValueQuery() {
		return new SingleLineQueryResult().executeQuerySingleColumn(getPreSelectedValueQueryString(mParams));
	}

	private class CustomFilter extends Filter {

		@Override
		protected FilterResults performFiltering(final CharSequence constraint) {
			final FilterResults filterResults = new FilterResults();
			final String prefixString = constraint.toString().toLowerCase();

			if (prefixString.length() == 0) {
				ArrayList<SpinnerDatum> list = new ArrayList<>(mData);
				filterResults.values = list;
				filterResults.count = list.size();
			} else {
				ArrayList<SpinnerDatum> filterAll = new ArrayList<>(mData);

				final ArrayList<SpinnerDatum> newValues = new ArrayList<>();

				for (int i = 0, size = filterAll.size(); i < size; i++) {
					final SpinnerDatum value = filterAll.get(i);
					final String valueText = value.displayValue == null ? null : value.displayValue.toLowerCase();
					if (valueText != null) {
						if (valueText.contains(prefixString)) {
							newValues.add(value);
						}
					}
				}

				filterResults.values = newValues;
				filterResults.count = newValues.size();
			}
			return filterResults;
		}

		@Override
		protected void publishResults(final CharSequence constraint, final FilterResults results) {
			// Only the adapter's own contents change; mData, and with it getCount, getPosition and
			// getDatumAt, still reflect the full list.
			mFilteredData = (ArrayList<SpinnerDatum>) results.values;
			clear();
			for (int i = 0, size = mFilteredData.size(); i < size; i++) {
				add(mFilteredData.get(i));
			}
		}
	}

}
