/*
 * Opens the detail screen for a calendar activity row. showActivity picks an XML action template
 * by the row's ActivityKindId and fills it with column values from that row. It then parses the
 * text into a ContextAction, resolves its variables against the same row and hands it to
 * CommandExecutor. Each builder method returns one action element as a string with its param
 * children. Failures from parsing through execution are reported through ErrorReporter instead of
 * reaching the caller.
 */
package gr.dorbeno.sfa.screens.calendar.screen;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import gr.dorbeno.sfa.commands.CommandExecutor;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.commands.parsers.ActionsParser;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.utils.XmlPullUtils;
import gr.dorbeno.sfa.utils.errors.ErrorReporter;

public class AppointmentsManager {

	private final Context mContext;

	private AppointmentsManager(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Builds a new manager on every call instead of sharing one; the class holds only the context,
	 * so separate instances behave alike.
	 */
	public static AppointmentsManager getInstance(Context ctx) {
		return new AppointmentsManager(ctx);
	}

	public void showActivity(AppCompatActivity parent, CursorRow row) {
		// Every branch below assigns a value, so this initial empty string is never what reaches
		// the parser.
		String action = "";
		// The kind id is compared as a string, so "12" selects the expense template while any
		// value not listed, such as "1", falls to the appointment template. A null kind id makes
		// the switch throw NullPointerException here, before the try block, so that case is not
		// reported through ErrorReporter.
		switch (row.getString("ActivityKindId")) {
		case "2":
			action = getOpportunityAction(row);
			break;
		// Kind "15" leaves the action empty, so the parser gets no XML at all; whatever the parser
		// and ActionsParser do with empty input decides the outcome, and any exception is caught
		// below.
		case "15":
			action = "";
			break;
		case "14":
			action = getQuestionnaireAction(row);
			break;
		case "13":
			action = getMerchAction(row);
			break;
		case "12":
			action = getExpenseAction(row);
			break;
		case "9":
			action = getComplaintAction(row);
			break;
		case "4":
			action = getTaskAction(row);
			break;
		default:
			action = getAppointmentAction( row);
		}
		try {
			XmlPullUtils parser = new XmlPullUtils();
			parser.createParser(action);
			ContextAction contextAction = ActionsParser.getInstance().createAction(parser, 1);
			// The appointment template's command is @filepath, and its variables block picks a
			// file from the row's ActivityTypeCode column. For that reason the action is resolved
			// against this same row after it is built and before it is executed.
			contextAction.resolveVariables(row);
			CommandExecutor.executeCommand(parent, contextAction, row);
		} catch (Exception e) {
			ErrorReporter.reportError(e);
		}
	}

	/**
	 * Default template for any kind not matched above. customerGID is sent twice, as CustomerId
	 * and CustomerFromTraderId, and the row's ContactAddressId goes out as ActivityAddressId. The
	 * screen is chosen by the variables block: an ActivityTypeCode of 007 selects
	 * anew/activities/details.vwd, and any other value selects anew/appoints/details.vwd.
	 */
	private String getAppointmentAction(CursorRow row) {
		String contactAddressId = row.getString("ContactAddressId");
		return "            <action title=\"\" actionName=\"AppointmentDetails\" visible=\"false\" command=\"@filepath\" commandType=\"show\" >"
				+ "\n            <param name=\"ActivityId\" value=\"" + row.getString("ActivityId") + "\"/>" 
				+ "\n            <param name=\"CustomerId\" value=\"" + row.getString("customerGID") +"\"/>"
				+ "\n            <param name=\"CompanyId\" value=\"" + row.getString("CurrentCompanyId") + "\"/>"
					+ "\n            <param name=\"AccountAddressId\" value=\"" + row.getString("AccountAddressId") + "\"/>" +
					"\n            <param name=\"ContactId\" value=\"" + row.getString("ContactId") +"\"/>"
				+ "\n            <param name=\"CustomerFromTraderId\" value=\"" + row.getString("customerGID") + "\"/>"
					+ "\n            <param name=\"ContactPersonId\" value=\"" + row.getString("ContactPersonId") + "\"/>"
					+ "\n            <param name=\"CustomerSiteId\" value=\"" + row.getString("CustomerSiteId") + "\"/>" +
					"\n            <param name=\"ActivityAddressId\" value=\"" + contactAddressId + "\"/>" +
					"\n            <param name=\"PDFVisibility\" value=\"" + row.getString("PDFVisibility") + "\"/>"
					+ "\n            <param name=\"isNew\" value=\"false\"/>"
					+ "\n            <param name=\"edit\" value=\"true\"/>"
					+ "\n            <param name=\"CurrentAffectOwnItemID\" value=\"" + row.getString("AffectOwnItemID") + "\"/>"
					+ "\n            <variables>"
					+ "\n                <variable name=\"filepath\">"
					+ "\n                    <evaluate type=\"column\" source=\"ActivityTypeCode\" operator=\"equals\" value=\"007\" >"
					+ "\n                        <result>anew/activities/details.vwd</result>"
					+ "\n                    </evaluate>"
					+ "\n                    <defaultResult value=\"anew/appoints/details.vwd\"/>"
					+ "\n                </variable>"
					+ "\n            </variables>"
					+ "\n        </action>";
	}
	
	private String getTaskAction(CursorRow row) {
		return "       <action title=\"\" actionName=\"TaskDetails\" visible=\"false\" command=\"anew/appoints/createnew.vwd\" commandType=\"show\" >"
			+ "\n            <param name=\"appointID\" value=\"" + row.getString("ActivityId") + "\"/>"
			+ "\n            <param name=\"title\" value=\"" + row.getString("title") + "\"/>"
			+ "\n            <param name=\"mode\" value=\"edit\"/>"
			+ "\n            <param name=\"type\" value=\"4\"/>"
			+ "\n            <param name=\"readonly\" value=\"true\"/>"
			+ "\n            <param name=\"isNew\" value=\"false\" />"
			+ "\n            <param name=\"checkOwner\" value=\"true\" />"
			+ "\n            <param name=\"edit\" value=\"true\" />"
			+ "\n            <param name=\"duration\" value=\"@getDuration|4\" />"
			+ "\n            <param name=\"PDFVisibility\" value=\"" + row.getString("PDFVisibility") + "\"/>"
			+ "\n            <param name=\"CurrentAffectOwnItemID\" value=\"" + row.getString("AffectOwnItemID") + "\"/>"
			+ "\n        </action>";
	}
	
	private String getComplaintAction(CursorRow row) {
		return "        <action title=\"\" actionName=\"ComplaintDetails\" visible=\"false\" command=\"anew/appoints/createnew.vwd\" commandType=\"show\" >"
			+ "\n            <param name=\"appointID\" value=\"" +  row.getString("ActivityId")  + "\"/>"
			+ "\n            <param name=\"title\" value=\"" +  row.getString("title")  + "\"/>"
			+ "\n            <param name=\"mode\" value=\"edit\"/>" + "\n            <param name=\"isNew\" value=\"false\" />"
			+ "\n            <param name=\"type\" value=\"9\"/>"
			+ "\n            <param name=\"readonly\" value=\"true\"/>"
			+ "\n            <param name=\"duration\" value=\"@getDuration|9\" /> "
			+ "\n            <param name=\"edit\" value=\"true\" />"
			+ "\n            <param name=\"PDFVisibility\" value=\"" +  row.getString("PDFVisibility")  + "\"/>"
			+ "\n            <param name=\"CurrentAffectOwnItemID\" value=\"" +  row.getString("AffectOwnItemID")  + "\"/>"
			+ "\n        </action>";
	}
	
	/**
	 * Merchandising template for kind 13. customerGID fills both ContactId and personID, and
	 * ContactAddressId fills both siteID and AccountAddressId. The item query filter wraps the
	 * activity id in single quotes, so an ActivityId of A1 gives the filter ActivityId='A1'.
	 * Unlike the fixed-type templates, type and readonly are read from the row.
	 */
	private String getMerchAction(CursorRow row) {
		return "        <action title=\"\" actionName=\"MerchDetails\" visible=\"false\" command=\"anew/merch/createnew.vwd\" commandType=\"show\">"
			+ "\n            <param name=\"ActivityId\" value=\"" + row.getString("ActivityId") + "\"/>"
			+ "\n            <param name=\"OriginActivityId\" value=\"" + row.getString("OriginActivityId") + "\"/>"
			+ "\n            <param name=\"ContactId\" value=\"" + row.getString("customerGID") + "\"/>"
			+ "\n            <param name=\"siteID\" value=\"" + row.getString("ContactAddressId") + "\"/>"
			+ "\n            <param name=\"personID\" value=\"" + row.getString("customerGID") + "\"/>"
			+ "\n            <param name=\"mode\" value=\"edit\" />"
			+ "\n            <param name=\"load_merch_items_query\" value=\"anew/models/items_merch_load.tbd\" />"
			+ "\n            <param name=\"load_merch_items_query_filter\" value=\"ActivityId='" + row.getString("ActivityId") + "'\" />"
			+ "\n            <param name=\"load_merch_items_query_orderby\" value=\"LineNumber\" />"
			+ "\n            <param name=\"type\" value=\"" + row.getString("ActivityTypeCode") + "\"/>"
			+ "\n            <param name=\"title\" value=\"" + row.getString("title") + "\"/>"
			+ "\n            <param name=\"isNew\" value=\"false\" />"
			+ "\n            <param name=\"readonly\" value=\"" + row.getString("readonly") + "\"/>"
			+ "\n            <param name=\"CompanyId\" value=\"" + row.getString("CurrentCompanyId") + "\"/>"
			+ "\n            <param name=\"ContactEmail\" value=\"" + row.getString("ContactEmail") + "\"/>"
			+ "\n            <param name=\"AccountAddressId\" value=\"" + row.getString("ContactAddressId") + "\"/>"
			+ "\n            <param name=\"duration\" value=\"@getDuration|13\"/>"
			+ "\n            <param name=\"edit\" value=\"true\" />"
			+ "\n        </action>";
	}
	
	/**
	 * Questionnaire template for kind 14. The activity id is sent both as ActivityId and as
	 * questionnaireActivityId, and the QuestionaireID column feeds questID. It is always
	 * read-only, with type taken from ActivityTypeCode.
	 */
	private String getQuestionnaireAction(CursorRow row) {
		return "        <action title=\"\" actionName=\"QuestDetails\" visible=\"false\" command=\"anew/questionnaires/createnew.vwd\" commandType=\"show\">"
			+ "\n            <param name=\"ActivityId\" value=\""
			+ row.getString("ActivityId")
			+ "\"/>"
			+ "\n            <param name=\"questionnaireActivityId\" value=\""
			+ row.getString("ActivityId")
			+ "\"/>" 
			+ "\n            <param name=\"OriginActivityId\" value=\""
			+ row.getString("OriginActivityId") 
			+ "\"/>" 
			+ "\n            <param name=\"ContactId\" value=\""
			+ row.getString("customerGID")
			+ "\"/>"
			+ "\n            <param name=\"ContactAddressId\" value=\""
			+ row.getString("ContactAddressId")
			+ "\"/>"
			+ "\n            <param name=\"personID\" value=\""
			+ row.getString("customerGID")
			+ "\"/>"
			+ "\n            <param name=\"mode\" value=\"edit\"/>"
			+ "\n            <param name=\"questID\" value=\""
			+ row.getString("QuestionaireID")
			+ "\"/>"
			+ "\n            <param name=\"type\" value=\""
			+ row.getString("ActivityTypeCode")
			+ "\"/>"
			+ "\n            <param name=\"title\" value=\""
			+ row.getString("title")
			+ "\"/>"
			+ "\n            <param name=\"readonly\" value=\"true\"/>"
			+ "\n            <param name=\"isNew\" value=\"false\" />"
			+ "\n            <param name=\"CompanyId\" value=\""
			+ row.getString("CurrentCompanyId")
			+ "\"/>" 
			+ "\n            <param name=\"ContactEmail\" value=\""
			+ row.getString("ContactEmail")
			+ "\"/>"
			+ "\n            <param name=\"edit\" value=\"true\" />"
			+ "\n            <param name=\"checkOwner\" value=\"true\" />"
			+ "\n            <param name=\"duration\" value=\"@getDuration|14\" />"
			+ "\n        </action>";
	}

	/**
	 * Expense template for kind 12. It reads its own columns where the other templates share one:
	 * CompanyId from ActivityCompanyId instead of CurrentCompanyId, title from Subject, readonly
	 * from expensesReadonly and PDFVisibility from expensesPDFVisibility. It also sends
	 * SaveButtonVisibility as saveVisibility.
	 */
	private String getExpenseAction(CursorRow row) {
		return "        <action title=\"\" actionName=\"ExpensesDetails\" visible=\"false\" command=\"anew/expenses/details.vwd\" commandType=\"show\">"
			+ "\n            <param name=\"ActivityId\" value=\""
			+ row.getString("ActivityId")
			+ "\"/>"
			+ "\n            <param name=\"CustomerId\" value=\""
			+ row.getString("customerGID")
			+ "\"/>"
			+ "\n            <param name=\"siteId\" value=\""
			+ row.getString("ContactAddressId")
			+ "\"/>"
			+ "\n            <param name=\"CompanyId\" value=\""
			+ row.getString("ActivityCompanyId")
			+ "\"/>"
			+ "\n            <param name=\"type\" value=\"12\" />"
			+ "\n            <param name=\"title\" value=\""
			+ row.getString("Subject")
			+ "\"/>"
			+ "\n            <param name=\"readonly\" value=\""
			+ row.getString("expensesReadonly")
			+ "\"/>"
			+ "\n            <param name=\"mode\" value=\"edit\"/>"
			+ "\n            <param name=\"saveVisibility\" value=\""
			+ row.getString("SaveButtonVisibility")
			+ "\"/>"
			+ "\n            <param name=\"ContactEmail\" value=\""
			+ row.getString("ContactEmail")
			+ "\"/>"
			+ "\n            <param name=\"PDFVisibility\" value=\""
			+ row.getString("expensesPDFVisibility")
			+ "\"/>"
			+ "\n            <param name=\"edit\" value=\"true\" />"
			+ "\n            <param name=\"duration\" value=\"@getDuration|12\" />"
			+ "\n        </action>";
	}
	
	/**
	 * Smallest template, for kind 2. It sends only the company, activity and contact ids and is
	 * always read-only, with no mode, edit or duration parameters.
	 */
	private String getOpportunityAction(CursorRow row) {
		return "        <action title=\"\" actionName=\"OpportunitiesDetails\" visible=\"false\" command=\"anew/opportunities/details.vwd\" commandType=\"show\">"
			+ "\n            <param name=\"CompanyId\" value=\""
			+ row.getString("CurrentCompanyId")
			+ "\"/>"
			+ "\n            <param name=\"ActivityId\" value=\""
			+ row.getString("ActivityId")
			+ "\"/>"
			+ "\n            <param name=\"ContactId\" value=\""
			+ row.getString("customerGID")
			+ "\"/>"
			+ "\n            <param name=\"readonly\" value=\"true\" />"
			+ "\n        </action>";
	}
	
}
