/*
 * An ordered list of OrderbyToken terms forming one ORDER BY clause, built either from a
 * comma-separated string or from a single column.
 */
package gr.dorbeno.sfa.ui.search.sorting;

import java.util.ArrayList;

class SortingStatement{
	
	ArrayList<OrderbyToken> mColumns;
	
	public SortingStatement(){
		initialize();
	}
	
	public SortingStatement(String str){
		initialize();
		mColumns.add(new OrderbyToken (str));
	}
	
	private void initialize(){
		mColumns = new ArrayList<>();
	}
	
	/**
	 * Appends rather than replaces, so repeated calls accumulate terms, and null leaves the list
	 * unchanged. For example, "a desc,b" adds (a, desc) and (b, asc).
	 */
	public void fillFromString(String orderBy){
		if (orderBy == null)
			return;
		
		String[] splitted = orderBy.split(",");
        for (String part : splitted) {
            mColumns.add(new OrderbyToken(part));
        }	
	}

	public int size() {
		return mColumns.size();
	}
	
	public OrderbyToken getToken(int i){
		return mColumns.get(i);
	}
}
