package gr.dorbeno.sfa.appspecific.appointments.viewitems.promos;

import android.database.Cursor;

/**
 * PromoTaskInfo
 *
 * Info box for the task in upcoming appointment view (sum/details)
 */
class PromoTaskInfo {
	String description;
	int promoPlanType;
	String promoTitle;
	String promoActivityId;

	/**
	 * Set up the information box for a promotion based on the current cursor selection
	 */
	public PromoTaskInfo(Cursor cursor) {
		// Missing columns leave the string fields null and set promoPlanType to 0, and a type 0
		// task does nothing when clicked.
		int index = -1;

		index = cursor.getColumnIndex("Description");
		if (index >= 0) {
			description = cursor.getString(index);
		}

		index = cursor.getColumnIndex("PromoPlanType");
		if (index >= 0) {
			promoPlanType = cursor.getInt(index);
		} else {
		    promoPlanType = 0;
		}

		index = cursor.getColumnIndex("PromoTitle");
		if (index >= 0) {
			promoTitle = cursor.getString(index);
		}

		index = cursor.getColumnIndex("ActivityId");
		if (index >= 0) {
			promoActivityId = cursor.getString(index);
		}
	}
}
