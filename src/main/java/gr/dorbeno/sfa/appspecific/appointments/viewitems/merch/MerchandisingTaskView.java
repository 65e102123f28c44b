/*
 * Shows one merchandising task as a description, a subtitle and a button, and on click launches a
 * questionnaire or merchandising-items command for it. setup stores the task info, the parent row
 * and the available actions, then queries the database for an earlier activity with the same type
 * code, origin and plan. That row decides the button label, whether the task is marked completed,
 * and whether the launched command opens in new or edit mode. On click, chooseAction picks the
 * action by item type, copies it and fills its parameters, and executePlan sends it with the
 * parent row, merged with the earlier activity when one exists. setup must run before the button
 * is pressed, because the click path reads every field it sets.
 */
package gr.dorbeno.sfa.appspecific.appointments.viewitems.merch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.appspecific.appointments.handlers.AppointmentHandler;
import gr.dorbeno.sfa.commands.CommandExecutor;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.db.utils.RecordStatus;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.utils.UIUtils;
import gr.dorbeno.sfa.utils.log.LogCat;

import java.util.ArrayList;

/**
 * MerchandisingTaskView
 *
 * Responsible for the task in upcoming appointment view (sum/details)
 */
class MerchandisingTaskView extends RelativeLayout {
	private static final String ACTIVITY_TYPE_ID_NAME = "ActivityTypeId";
	private static final String READONLY_NAME = "readonly";
	private static final String ACTIVITY_TYPE_NAME = "type";
	private static final String ACTIVITY_ID_NAME = "ActivityId";
	private static final String TITLE_NAME = "title";
	private static final String PLAN_ID_NAME = "planID";

	private Button mButton;
	private TextView mDescriptionTextView;
	private TextView mSubTitleTextView;
	private MerchandisingTaskInfo mTaskInfo;
	private ArrayList<ContextAction> mActions;
	private CursorRow mParentData;
	/**
	 * Earlier activity found by getPreviousMerchActivity; it is null when no row matches or the
	 * query throws, and null selects new mode in every branch below.
	 */
	private CursorRow mPreviousMerchActivity;

	public MerchandisingTaskView(Context context) {
		super(context);

		initialize();
	}

	private void initialize() {
		inflate(getContext(), R.layout.merchandising_detail_view, this);

		mDescriptionTextView = findViewById(R.id.merchandising_detail_description);
		mSubTitleTextView = findViewById(R.id.merchandising_detail_subtitle);

		mButton = findViewById(R.id.merchandising_detail_button);
		// The listener reads mTaskInfo, mActions and mParentData, so a click before setup would
		// find them unset.
		mButton.setOnClickListener(view -> {
			executePlan();
		});
	}

	/**
	 * Set the task data
	 */
	public void setup(MerchandisingTaskInfo taskInfo, CursorRow parentData, ArrayList<ContextAction> actions) {
		mTaskInfo = taskInfo;
		mParentData = parentData;
		mActions = actions;

		mDescriptionTextView.setText(mTaskInfo.description);
		mSubTitleTextView.setText(mTaskInfo.subtitle);

		// Queried only after mParentData and mTaskInfo are assigned, because the query takes its
		// ids from both.
		mPreviousMerchActivity = getPreviousMerchActivity();
		String buttonText = Localization.INSTANCE.translate("Έναρξη");

		// Without an earlier activity the label stays "Έναρξη"; with one it becomes "Προβολή" when
		// the record is FINAL or its StatusClassId, if that column exists, is done or canceled,
		// and "Ενημέρωση" otherwise.
		if (mPreviousMerchActivity != null) {
			RecordStatus status = RecordStatus.fromValue(mPreviousMerchActivity.getInt("RecordStatus"));

			if ( (status == RecordStatus.FINAL) || (mPreviousMerchActivity.contains("StatusClassId") && (mPreviousMerchActivity.getInt("StatusClassId") == AppointmentHandler.APP_STATUS_DONE || mPreviousMerchActivity.getInt("StatusClassId") == AppointmentHandler.APP_STATUS_CANCELED))){
				buttonText = Localization.INSTANCE.translate("Προβολή");
				// Mutates the passed info object, which isCompleted reads later.
				mTaskInfo.isCompleted = true;
			} else {
				buttonText = Localization.INSTANCE.translate("Ενημέρωση");
			}
		}

		mButton.setText(buttonText);
	}

	/**
	 * Executes the action chosen from the task's item type:
	 * 		0 - questionnaire
	 * 		1, 2 - merchandising items
	 */
	private void executePlan() {
		ContextAction action = chooseAction();

		if(action != null) {
			// Copying keeps the RecordStatus removal below off mParentData when there is no
			// earlier activity; with one, the merged row is sent instead, so the command also sees
			// the activity's columns.
			CursorRow parent = mParentData.copy();

			if(mPreviousMerchActivity != null) {
				parent = mParentData.mergeWith(mPreviousMerchActivity);
			}

			// The command receives the row without a RecordStatus column.
			parent.remove("RecordStatus");
			// Pass the activity action to the command executor.
			CommandExecutor.executeCommand(UIUtils.getActivity(this), action, parent);
		}
	}

	/**
	 * Item types 1 and 2 map to "new_merch_items" and type 0 maps to "new_questionnaire"; any
	 * other type, or no action with that name in mActions, returns null and the click does
	 * nothing.
	 */
	private ContextAction chooseAction() {
		String actionToExecute = null;
		ContextAction copiedAction = null;

		if ((mTaskInfo.itemType == 1) || (mTaskInfo.itemType == 2)) {
			actionToExecute = "new_merch_items";
		} else if (mTaskInfo.itemType == 0) {
			actionToExecute = "new_questionnaire";
		}

		if (actionToExecute != null) {
			ContextAction action = getActionFromType(actionToExecute);

			// Make a copy of the action so that it is not modified.
			if (action != null) {
				copiedAction = action.copy();
			}

			// Receives null when no action matched, and addActionParams then sets nothing.
			addActionParams(copiedAction);
		}

		return copiedAction;
	}

	/**
	 * Runs one parameterized query on a connection it opens and closes itself, and returns the
	 * first row or null. The origin id is the parent's ActivityId, or its ContactAddressId when
	 * that is null. The row adds ContactId, the address id, the type code, a combined title, the
	 * contact email, a readonly text flag and the parent's CompanyId echoed back as a column.
	 */
	private CursorRow getPreviousMerchActivity() {
		Cursor cursor = null;
		CursorRow previousActivity = null;
		final MainDBHelper helper = new MainDBHelper(getContext());
		final SQLiteDatabase db = helper.getReadableDatabase();
		final String activityTypeCode = mTaskInfo.activityCode;
		final String planId = mTaskInfo.planID;

		try {
			String originActivityId = (mParentData.getString("ActivityId") != null ? mParentData.getString("ActivityId") : mParentData.getString("ContactAddressId"));
			String statement = "SELECT a.*, "
					+ " cn.ContactId, ca.ContactAddressId, at.Code AS ActivityTypeCode, "
					+ " at.Description || ' ' || '-' || ' ' || cn.Name AS title, cn.Email as ContactEmail, "
					+ " CASE WHEN a.RecordStatus IN (6,7) AND a.StatusClassId == 3 THEN 'true' ELSE 'false' END as readonly, "
					+ " ? AS CompanyId \n"
					+ "FROM Activities a\n"
					+ "       INNER JOIN ActivityTypes at\n"
					+ "            ON at.ActivityTypeId = a.ActivityTypeId\n"
					+ "       INNER JOIN ContactAddresses ca\n"
					+ "            ON a.AccountAddressId = ca.ContactAddressId\n"
					+ "       LEFT JOIN CnAdCu cac\n"
					+ "            ON ca.ContactAddressId = cac.ContactAddressId"
						+ "  AND cac.CompanyId = ?\n"
					+ "       JOIN Contacts cn\n"
					+ "            ON a.AccountId = cn.ContactId\n"
					+ "       WHERE at.Code=? and a.OriginActivityId=? and a.MerchPlanId = ?";

			// The same company id fills both the selected "? AS CompanyId" column and the CnAdCu
			// join. The array follows placeholder order, so reordering the SQL means reordering
			// it, and String.valueOf turns a missing value into the text "null".
			String companyId = String.valueOf(mParentData.getString("CompanyId"));
			String[] arguments = new String[] {
					companyId,
					companyId,
					String.valueOf(activityTypeCode),
					String.valueOf(originActivityId),
					String.valueOf(planId)
			};

			cursor = db.rawQuery(statement, arguments);
			LogCat.log(()->"QueryMe = " + statement);

			// When several earlier activities match, only the first row is used.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				previousActivity = CursorUtils.getRow(cursor);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// The database and the helper are closed on every path, including after an exception.
			db.close();
			helper.close();
		}

		return previousActivity;
	}

	/**
	 * Sets the keys both item types share, then the type-specific ones. Without an earlier
	 * activity, ActivityId is empty and readonly is "false"; otherwise both come from the earlier
	 * row, where readonly is the query's 'true' or 'false' text.
	 */
	private void addActionParams(ContextAction action) {
		String readonly = "false";
		String activityId = "";

		if (action != null) {
			if (mPreviousMerchActivity != null) {
				activityId = mPreviousMerchActivity.getString(ACTIVITY_ID_NAME);
				readonly = mPreviousMerchActivity.getString(READONLY_NAME);
			}

			action.set(ACTIVITY_ID_NAME, activityId);
			action.set(READONLY_NAME, readonly);
			action.set(PLAN_ID_NAME, mTaskInfo.planID);
			action.set(ACTIVITY_TYPE_NAME, mTaskInfo.activityCode);
			action.set(ACTIVITY_TYPE_ID_NAME, mTaskInfo.activityTypeId);
			action.set(TITLE_NAME, mTaskInfo.description);

			// Runs after the shared keys so that, with an earlier activity, the merchandising
			// branch overwrites "type" and "title" with the activity's type code and the query's
			// combined title.
			if ((mTaskInfo.itemType == 1) || (mTaskInfo.itemType == 2)) {
				addMerchandisingParams(action);
			} else if (mTaskInfo.itemType == 0){
				addQuestionnaireParams(action);
			}
		}
	}

	/**
	 * With an earlier activity, items load from it in edit mode, filtered by its ActivityId with
	 * single quotes doubled, so an id a'b becomes ActivityId='a''b'. Without one, types 1 and 2
	 * start new with different item queries, and only type 2 passes the plan id as
	 * MerchandisingPlanId while setting neither "type" nor "isNew".
	 */
	private void addMerchandisingParams(ContextAction action) {
		if (mPreviousMerchActivity != null) {
			action.set("load_merch_items_query", "anew/models/items_merch_load.tbd");
			action.set("load_merch_items_query_filter", "ActivityId='" + String.valueOf(mPreviousMerchActivity.getString("ActivityId")).replace("'", "''") + "'");
			action.set("load_merch_items_query_orderby", "LineNumber");
			action.set("AccountAddressId", mPreviousMerchActivity.getString("AccountAddressId"));
			action.set("ContactId", mPreviousMerchActivity.getString("ContactId"));
			action.set("siteID", mPreviousMerchActivity.getString("ContactAddressId"));
			action.set("mode", "edit");
			action.set("type", mPreviousMerchActivity.getString("ActivityTypeCode"));
			action.set("title", mPreviousMerchActivity.getString("title"));
			action.set("isNew", "false");
			action.set("CompanyId", mPreviousMerchActivity.getString("CompanyId"));
			action.set("ContactEmail", mPreviousMerchActivity.getString("ContactEmail"));
		} else if (mTaskInfo.itemType == 1){
			action.set("load_merch_items_query", "anew/models/items_merch_new.tbd");
			action.set("mode", "new");
		    action.set("type", mTaskInfo.activityCode);
		    action.set("isNew", "true");
		} else if (mTaskInfo.itemType == 2) {
			action.set("load_merch_items_query", "anew/models/items_merch_otheritems.tbd");
			action.set("MerchandisingPlanId", mTaskInfo.planID);
			action.set("mode", "new");
		}
	}

	/**
	 * The earlier activity's id is passed only when one exists; mode, edit and isNew switch
	 * together between new and edit on the same null test.
	 */
	private void addQuestionnaireParams(ContextAction action) {
		if (mPreviousMerchActivity != null) {
			action.set("questionnaireActivityId", mPreviousMerchActivity.getString("ActivityId"));
		}

		action.set("questID", mTaskInfo.questionnaireID);

		if (mPreviousMerchActivity == null) {
			action.set("mode", "new");
			action.set("edit", "false");
			action.set("isNew", "true");
		} else  {
			action.set("mode", "edit");
			action.set("edit", "true");
			action.set("isNew", "false");
		}
	}

	/**
	 * Linear search that returns the first action whose name matches, or null; mActions must be
	 * non-null.
	 */
	private ContextAction getActionFromType(String type) {
		ContextAction matchingAction = null;

		for (ContextAction action : mActions) {
			if (action.actionName.equals(type)) {
				matchingAction = action;
				break;
			}
		}

		return matchingAction;
	}

	/**
	 * True only after setup has seen a final, done or canceled earlier activity, or if the info
	 * object arrived already marked.
	 */
	protected boolean isCompleted() {
		return mTaskInfo.isCompleted;
	}
}
