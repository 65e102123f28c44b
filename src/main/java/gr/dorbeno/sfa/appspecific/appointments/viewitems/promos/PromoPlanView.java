/*
 * Lists the promotion plans that apply to the current contact and address as a column of
 * PromoTaskView rows, and hides the whole item when there are none. Both updateUI and
 * onInitializationFinished rebuild the list through loadPlans. loadPlans first removes the rows it
 * added last time, then resolves the contact and address from the context row. It then queries
 * active plans valid today and adds one row per result, passing each row the context row and the
 * item's sub-actions.
 */
package gr.dorbeno.sfa.appspecific.appointments.viewitems.promos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.dorbeno.sfa.R;
import gr.dorbeno.sfa.commands.appcommands.DashboardCommand;
import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItem;
import gr.dorbeno.sfa.screens.dashboard.dashboarditems.DashboardItemView;
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand;
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.log.LogCat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PromoPlanView extends DashboardItemView implements View.OnClickListener{

	private Context mContext;
	/**
	 * Rows added by the last load, kept so the next load can remove exactly these from mPlanList.
	 */
	ArrayList<PromoTaskView> mCurrentTaskViews;
	private LinearLayout mPlanList;
	private String contactId;
	private String addressId;

	public PromoPlanView(final Context context, final DashboardItem item, final DashboardCommand command, ArrayList<PassedParamForCommand> params) {
		super(context, item, command, params);

		initialize(context);
	}

	private void initialize(final Context context) {
		mContext = context;
		inflate(getContext(), R.layout.view_appointment_promo, this);

		mPlanList = findViewById(R.id.view_appointment_promo_plan_list);

		TextView titleView = findViewById(R.id.view_appointment_promo_title);
		titleView.setText(Localization.INSTANCE.translate(titleView.getText().toString()));

		mCurrentTaskViews = new ArrayList<>();
	}

	/**
	 * Load plans the promotions
	 */
	private void loadPlans() {
		// Clearing first keeps repeated updates from stacking duplicate rows.
		clearTaskViews();

		try {
			if (mItem != null) {
				// Errors while resolving the contact or address are ignored; without both ids the
				// item is hidden as when no rows are found.
				contactId = DataBindingResolver.resolve(mItem.contactId, new RowColumnBrowser(mContextRow));
				// An AccountAddressId on the context row takes precedence over ContactAddressId.
				if (mContextRow.getString("AccountAddressId") != null) {
					addressId = mContextRow.getString("AccountAddressId");
				} else {
					addressId = mContextRow.getString("ContactAddressId");
				}
			}
		} catch (Exception ex) {
		}

		if (contactId == null || addressId == null) {
			setVisibility(GONE);
			return;
		}

		final MainDBHelper helper = new MainDBHelper(mContext);
		final SQLiteDatabase db = helper.getReadableDatabase();

		// In the WHERE clause AND binds tighter than OR, so PromoPlanType 1 plans appear only when
		// an activity already exists for this address, while PromoPlanType 2 plans appear either
		// way. The address id is also used in the activity join, which is why it appears twice in
		// the arguments.
		String query = "select act.ActivityId, mp.MerchandisingPlanId, mp.Description Description, mp.Description || ' (' || substr(mp.Start,0,11) || ' - ' || substr(mp.Finish,0,11) || ') ' PromoTitle, mp.PlanType, mp.PromoPlanType \n" +
				"from MerchandisingPlans mp \n" +
				"left join MerchandisingPlanActionTypes planType on planType.MerchandisingPlanId=mp.MerchandisingPlanId \n" +
				"left join MerchandisingPlanContacts mpc on mp.MerchandisingPlanId=mpc.MerchandisingPlanId \n" +
				"left join Activities act on act.PromotionPlanId = mp.MerchandisingPlanId and act.AccountAddressId = ? \n" +
				"where mp.Active='1' and mp.PlanType = 3 and mpc.ContactId=? and mpc.AddressID=? and mp.Start<=? and mp.Finish>=? \n" +
				"and (act.ActivityId is not NULL and mp.PromoPlanType == 1 OR mp.PromoPlanType == 2) \n" +
				"order by mp.Start";

		// Today at midnight in date-time text form is passed as the bound for both Start and
		// Finish, so a plan must span the current day.
		String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "T00:00:00";

		String[] arguments = new String[] {addressId, contactId, addressId, currentDate, currentDate};
		LogCat.log(()->"promos_query : " + query);
		Cursor cursor = db.rawQuery(query, arguments);

		// Every result row gets its own task view, and the left joins can return several rows for
		// the same plan.
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				PromoTaskInfo info = new PromoTaskInfo(cursor);
				PromoTaskView taskView = new PromoTaskView(mContext);

				taskView.setup(info, mContextRow, mItem.getSubActions());
				mPlanList.addView(taskView);
				mCurrentTaskViews.add(taskView);
			}

			mPlanList.setVisibility(VISIBLE);
			setVisibility(VISIBLE);
		} else {
			setVisibility(GONE);
		}

		// The cursor, database and helper are opened anew on each load and closed here.
		cursor.close();
		db.close();
		helper.close();
	}

	private void clearTaskViews() {
		for (PromoTaskView view : mCurrentTaskViews) {
			mPlanList.removeView(view);
		}

		mCurrentTaskViews.clear();
	}

	@Override
	public void updateUI() {
		loadPlans();
	}

	@Override
	public void onInitializationFinished() {
		loadPlans();
	}

	/**
	 * Clicks on the item itself do nothing; each row handles its own button.
	 */
	@Override
	public void onClick(View view) {

	}
}
