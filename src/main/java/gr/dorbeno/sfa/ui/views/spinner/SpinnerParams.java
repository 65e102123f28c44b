package gr.dorbeno.sfa.ui.views.spinner;

import gr.dorbeno.sfa.ui.detailsview.definition.itemparser.ComboQueryParam;
import gr.dorbeno.sfa.ui.detailsview.definition.lookup.PreSelectedValueDefinition;
import gr.dorbeno.sfa.utils.collections.CollectionExtKt;

import java.util.ArrayList;

/**
 * Settings for a query-driven combo. The adapter builds its SQL from query, filter, bindingFilter
 * and additionalFilter, in that order.
 */
public class SpinnerParams {
	/** Από που πίνακα θα επιλεγούν τα distinct γραμμή για το combo */
	public String query;
	/** Όνομα field που περιέχει την λέξη που θα εμφανιστεί στην λίστα */
	public String displayValue;
	public String initialDataValue;
	/** Όνομα field που περιέχει την τιμή που θα χρησιμοποιηθεί στο query */
	public String dataValue;
	public String searchValue;
	/** Φίλτρο που θα χρησιμοποιηθεί πάντα */
	public String filter;
	/** Αρκεί μόνο η τιμή, χωρίς την λέξη order by */
	public String orderBy;
	/** Όταν το combo είναι child, είναι η τιμή που θα χρησιμοποιηθεί για να το φιλτράρουμε */
	public String bindingFilter;
	/** Επιπλέον φίλτρο */
	public String additionalFilter;
	/** Μόνο μία γραμμή στο query μας επιστρέφει αποτελέσμα; η τιμή αυτής επιλέγεται */
	public boolean autoSelectSingleValue;
	public boolean autoSelectFirstValue;
	/** Πρέπει να εμφανιστεί η κενή τιμή σαν πρώτη επιλογή; */
	public boolean showEmptyValue = true;
	/** Να εμφανίσουμε την επιλογή για να προστεθεί νέα εγγραφή */
	public boolean addNew = false;
	public String  additionalColumnsCheck = "";
	/** Όταν το combo είναι child, μπορεί να οριστεί να γίνει disabled αν είναι κενό το parent */
	public boolean disabledOnEmptyParent = false;
	public boolean isDisabledOnEmptyParent = false;
	/**
	 * Definition for the pre-selected value; the combobox runs its query in order to get the value to be pre-selected
	 */
	public PreSelectedValueDefinition preSelectedValueDefinition;
	/**
	 * Query parameters, replaced where [[name]] appears in the query
	 */
	public ArrayList<ComboQueryParam> queryParams;
	@Override
    public SpinnerParams clone() {
        SpinnerParams params = new SpinnerParams();
        params.query = query;
		params.displayValue = displayValue;
		params.initialDataValue = initialDataValue;
		params.dataValue = dataValue;
		params.searchValue = searchValue;
		params.filter = filter;
		params.orderBy = orderBy;
		params.autoSelectSingleValue = autoSelectSingleValue;
		params.autoSelectFirstValue = autoSelectFirstValue;
		params.showEmptyValue = showEmptyValue;
		params.additionalFilter = additionalFilter;
		params.disabledOnEmptyParent = disabledOnEmptyParent;
		params.addNew = addNew;
		params.additionalColumnsCheck = additionalColumnsCheck;
		// Only copied when present, so a null definition stays null in the copy.
		if(preSelectedValueDefinition != null){
			params.preSelectedValueDefinition = preSelectedValueDefinition.copy();
		}
		params.bindingFilter = bindingFilter;
		// The list is copied so that changes to a clone's queryParams do not affect this instance.
		params.queryParams = CollectionExtKt.copy(queryParams);
		return params;
    }
}
