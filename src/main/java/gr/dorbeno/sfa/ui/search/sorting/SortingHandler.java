/*
 * Keeps the current sort order as a SortingStatement. setInitialSorting seeds it from an ORDER BY
 * string, sortByColumn flips or replaces it, and getStatement renders it back as comma-separated
 * "column direction" terms.
 */
package gr.dorbeno.sfa.ui.search.sorting;

import android.text.TextUtils;

public class SortingHandler {
	
	private String originalOrderBy;
	
	SortingStatement mStatement;

	public SortingHandler() {
		mStatement = new SortingStatement();

	}



	public void setInitialSorting(String orderBySQL) {
		originalOrderBy = orderBySQL; 
		mStatement.fillFromString(orderBySQL);	
		
	}
	public void sortByColumn(String currentColumn) {
		// Sorting again by the only sorted column flips its direction; anything else replaces the
		// whole statement with that single column ascending. For example, "name asc" plus "name"
		// gives "name desc", while "name asc, date desc" plus "name" gives "name asc".
		if (mStatement.size()==1 && !TextUtils.isEmpty(currentColumn) && currentColumn.equals(mStatement.getToken(0).column)){
			mStatement.getToken(0).changeDirection();
		}else{
			mStatement = new SortingStatement(currentColumn);	
		}

	}

	/**
	 * Joins the terms with ", ". An empty statement yields "".
	 */
	public String getStatement() {
		String statement = "";
		for (int i = 0; i < mStatement.size(); i++) {
			statement  += mStatement.mColumns.get(i).toString();
			if (i < mStatement.size() - 1) {
				statement += ", ";
			}
		}
		return statement;
	}

	

}
