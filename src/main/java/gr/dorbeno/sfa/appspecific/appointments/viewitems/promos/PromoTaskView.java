/*
 * Shows one promotion as a description and a button whose action depends on the promotion's plan
 * type. setup stores the info, the parent row and the action list, and picks the button label; a
 * click runs executePlan. For type 1, executePlan loads the existing promotion activity, builds an
 * action description as XML from that row, parses it into a ContextAction and executes it with the
 * parent row. For type 2 it opens the promotion items screen with the promotion title, and any
 * other type does nothing on click.
 */
package gr.dorbeno.sfa.appspecific.appointments.viewitems.promos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.CommandExecutor;
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction;
import gr.dorbeno.sfa.commands.parsers.ActionsParser;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.db.cursor.CursorUtils;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.UIUtils;
import gr.dorbeno.sfa.utils.XmlPullUtils;

import java.util.ArrayList;

/**
 * PromoTaskView
 *
 * Responsible for the task in upcoming appointment view (sum/details)
 */
class PromoTaskView extends RelativeLayout {
	private Button mButton;
	private TextView mDescriptionTextView;
	private PromoTaskInfo mTaskInfo;
	private ArrayList<ContextAction> mActions;
	private CursorRow mParentData;

	public PromoTaskView(Context context) {
		super(context);

		initialize();
	}

	private void initialize() {
		// Reuses the merchandising layout, but binds only its description and button; the subtitle
		// view keeps whatever the layout defines.
		inflate(getContext(), R.layout.merchandising_detail_view, this);

		mDescriptionTextView = findViewById(R.id.merchandising_detail_description);

		mButton = findViewById(R.id.merchandising_detail_button);
		mButton.setOnClickListener(view -> {
			executePlan();
		});
	}

	/**
	 * Set the task data
	 */
	public void setup(PromoTaskInfo taskInfo, CursorRow parentData, ArrayList<ContextAction> actions) {
		mTaskInfo = taskInfo;
		mParentData = parentData;
		mActions = actions;

		mDescriptionTextView.setText(mTaskInfo.description);
		// Type 1 gets "Ενημέρωση"; every other value, including the 0 that PromoTaskInfo uses when
		// the column is missing, gets "Προβολή".
		String buttonText = mTaskInfo.promoPlanType == 1 ? "Ενημέρωση" : "Προβολή";

		mButton.setText(Localization.INSTANCE.translate(buttonText));
	}

	/**
	 * Chooses what to run based on the PromoPlanType:
	 * 		1 - opens the promo details of the existing activity for editing
	 *		2 - shows the promo items
	 */
	private void executePlan() {
		if(mTaskInfo.promoPlanType == 1) {

			// Loads the activity whose id came from the plan query; PromoPlanView lists type 1
			// plans only when such an activity exists.
			CursorRow previousActivity = getPromoData();
			// Values are escaped before being concatenated into XML; a parsing error in the
			// catch below is only logged.
			String actionXml = "<action title=\"\" actionName=\"PromoDetails\" visible=\"false\" command=\"anew/promos/createnew.vwd\" commandType=\"show\">\n" +
					"            <param name=\"ActivityId\" value=\"" + xmlValue(previousActivity.get("ActivityId")) + "\"/>\n" +
					"            <param name=\"OriginActivityId\" value=\"" + xmlValue(mParentData.get("ActivityId")) + "\"/>\n" +
					"            <param name=\"ContactId\" value=\"" + xmlValue(previousActivity.get("ContactId")) + "\"/>\n" +
					"            <param name=\"siteID\" value=\"" + xmlValue(previousActivity.get("ContactAddressId")) + "\"/>\n" +
					"            <param name=\"personID\" value=\"" + xmlValue(previousActivity.get("ContactPersonId")) + "\"/>\n" +
					"            <param name=\"mode\" value=\"edit\" />\n" +
					"            <param name=\"load_merch_items_query\" value=\"anew/models/items_promo_load.tbd\" />\n" +
					"            <param name=\"load_merch_items_query_filter\" value=\"\" />\n" +
					"            <param name=\"load_merch_items_query_orderby\" value=\"item.Description asc\" />\n" +
					"            <param name=\"load_merch_items_query_group_by\" value=\"\" />\n" +
					"            <param name=\"type\" value=\"" + xmlValue(previousActivity.get("ActivityTypeCode")) + "\"/>\n" +
					"            <param name=\"title\" value=\"" + xmlValue(mTaskInfo.promoTitle) + "\"/>\n" +
					"            <param name=\"isNew\" value=\"false\" />\n" +
					"            <param name=\"readonly\" value=\"false\" />\n" +
					"            <param name=\"CompanyId\" value=\"" + xmlValue(previousActivity.get("CompanyId")) + "\"/>\n" +
					"            <param name=\"ContactEmail\" value=\"" + xmlValue(previousActivity.get("ContactEmail")) + "\"/>\n" +
					"            <param name=\"AccountAddressId\" value=\"" + xmlValue(previousActivity.get("AccountAddressId")) + "\"/>\n" +
					"        </action>";

			// The parsed action is executed with mParentData, not with the loaded row, so the
			// activity's values reach the command only through the params written into the XML.
			XmlPullUtils parser;
			try {
				parser = new XmlPullUtils();
				parser.createParser(actionXml);
				ContextAction action = ActionsParser.getInstance().createAction(parser, 1);

				// Pass the activity action to the command executor.
				CommandExecutor.executeCommand(UIUtils.getActivity(this), action, mParentData);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(mTaskInfo.promoPlanType == 2) {
			ArrayList<PassedParamForCommand> params = new ArrayList<PassedParamForCommand>();
			params.add(new PassedParamForCommand("title", mTaskInfo.promoTitle));

			// Type 2 needs no database lookup, and the target screen receives only the title.
			CommandExecutor.executeCommand(UIUtils.getActivity(this), "anew/promos/show_items.vwd", params);
		}
	}

	/**
	 * String.valueOf turns null into "null" before escaping, and htmlEncode escapes ampersands,
	 * angle brackets and quotes, so a title a"b becomes a&quot;b inside the attribute.
	 */
	private static String xmlValue(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Opens, queries and closes its own connection, returning the first row for promoActivityId
	 * with the type code joined in. It returns null when nothing matches or the query throws, and
	 * a thrown exception is only printed.
	 */
	private CursorRow getPromoData() {
		Cursor cursor = null;
		CursorRow previousActivity = null;
		final MainDBHelper helper = new MainDBHelper(getContext());
		final SQLiteDatabase db = helper.getReadableDatabase();

		try {
			cursor = db.rawQuery("SELECT a.*, at.Code ActivityTypeCode FROM Activities a LEFT JOIN ActivityTypes at ON a.ActivityTypeId = at.ActivityTypeId WHERE a.ActivityId = ?", new String[] {String.valueOf(mTaskInfo.promoActivityId)});

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				previousActivity = CursorUtils.getRow(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
			helper.close();
		}

		return previousActivity;
	}
}
