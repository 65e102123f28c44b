/*
 * Copies the merchandising plan row at the cursor's current position into plain fields, looking up
 * each column by name so that a column missing from the result leaves its field at a default
 * instead of failing.
 */
package gr.dorbeno.sfa.appspecific.appointments.viewitems.merch;

import android.database.Cursor;

class MerchandisingTaskInfo {

    /**
     * isCompleted and actionTypeID are not read from the cursor here, so they stay false and null
     * after construction.
     */
    String planID;
    String questionnaireID;
    String description;
    String subtitle;
    boolean isCompleted = false;
    String actionTypeID;
    String activityCode;
    String activityKindId;
    String activityTypeId;
    int itemType;

    public MerchandisingTaskInfo(Cursor cursor) {
        // getColumnIndex returns -1 for a missing column, and the guard then leaves the field
        // null.
        int planIdIndex = cursor.getColumnIndex("MerchandisingPlanId");
        if (planIdIndex >= 0) planID = cursor.getString(planIdIndex);

        int questionnaireIdIndex = cursor.getColumnIndex("QuestionnaireId");
        if (questionnaireIdIndex >= 0) questionnaireID = cursor.getString(questionnaireIdIndex);

        int descriptionIndex = cursor.getColumnIndex("Description");
        if (descriptionIndex >= 0) description = cursor.getString(descriptionIndex);

        int subtitleIndex = cursor.getColumnIndex("Subtitle");
        if (subtitleIndex >= 0) subtitle = cursor.getString(subtitleIndex);
        // An empty subtitle is stored as null, so an empty value and a missing column both end as
        // null and callers need only one check.
        if (subtitle == null || subtitle.isEmpty())subtitle = null;

        int codeIndex = cursor.getColumnIndex("Code");
        if (codeIndex >= 0) activityCode = cursor.getString(codeIndex);
        else activityCode = null;

        int activityKindIdIndex = cursor.getColumnIndex("ActivityKindId");
        if (activityKindIdIndex >= 0) activityKindId = cursor.getString(activityKindIdIndex);
        else activityKindId = null;

        int activityTypeIdIndex = cursor.getColumnIndex("ActivityTypeId");
        if (activityTypeIdIndex >= 0) activityTypeId = cursor.getString(activityTypeIdIndex);
        else activityTypeId = null;

        int itemTypeIndex = cursor.getColumnIndex("MerchandisingItemType");
        // Without a MerchandisingItemType column, itemType falls back to 1 rather than the int
        // default 0.
        if (itemTypeIndex >= 0) itemType = cursor.getInt(itemTypeIndex);
        else itemType = 1;
    }

}
