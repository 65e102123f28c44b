/*
 * Holds one "column direction" term of an ORDER BY clause, parsed from text, and can flip its
 * direction.
 */
package gr.dorbeno.sfa.ui.search.sorting;

import gr.dorbeno.sfa.utils.ArrayExtKt;

import java.util.ArrayList;

class OrderbyToken{

	String column;
	String direction;
	
	OrderbyToken(String str){
		
		// Splitting on spaces and dropping empty pieces turns " name  desc" into column "name",
		// direction "desc". A term with no second word defaults to "asc".
		ArrayList<String> parts = ArrayExtKt.removeEmptyElements(str.split("[\\ ]",-1));
		if (parts.size() > 0){
			column = parts.get(0);
		}
		if(parts.size() > 1){
			direction = parts.get(1);
		}else{
			direction = "asc";
		}
	}
	
	/**
	 * Any direction other than "asc" in any case, including "DESC" or unexpected text, becomes
	 * "asc".
	 */
	public void changeDirection(){
		if(direction.equalsIgnoreCase("asc")){
			direction = "desc";
		}else{
			direction = "asc";
		}
	}
	public String toString(){
		return column + " " +direction ;
	}

}
