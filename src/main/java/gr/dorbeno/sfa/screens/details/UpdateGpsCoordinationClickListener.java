/*
 * Carries a confirmed GPS fix together with the database handle and helper that will store it.
 * When the dialog button is pressed, it writes the fix and shows a translated confirmation. It
 * then marks the three tables changed through a RowColumnBrowser over the row and closes both
 * handles. Because of that closing, each instance serves one click.
 */
package gr.dorbeno.sfa.screens.details;

import android.app.Application;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import gr.dorbeno.sfa.db.MainDBHelper;
import gr.dorbeno.sfa.db.RecordStatusHandler;
import gr.dorbeno.sfa.db.cursor.CursorRow;
import gr.dorbeno.sfa.modules.translations.Localization;
import gr.dorbeno.sfa.utils.databindings.columnbrowser.RowColumnBrowser;
import gr.dorbeno.sfa.utils.log.LogCat;

/**
 * Dialog click listener that holds its arguments and, when clicked, writes the confirmed fix to
 * the customer site, the contact address and the activity.
 */
public final class UpdateGpsCoordinationClickListener implements DialogInterface.OnClickListener {
    /**
     * Owned by this listener after construction: onClick closes it, so callers must not use it
     * afterwards and a second click would hit a closed database.
     */
    public final SQLiteDatabase database;
    public final String customerSiteId;
    public final String contactAddressId;
    public final String activityId;
    public final Application application;
    /**
     * Written into the statement text through Java's double-to-string conversion, so 37.98 appears
     * as 37.98; only the ids are bound arguments.
     */
    public final double latitude;
    public final double longitude;
    /**
     * Only source for markAsChanged; the ids above are not passed there.
     */
    public final CursorRow row;
    public final MainDBHelper dbHelper;

    public UpdateGpsCoordinationClickListener(
            SQLiteDatabase database,
            String customerSiteId, String contactAddressId,
            String activityId,
            Application application,
            double latitude,
            double longitude, CursorRow row,
            MainDBHelper dbHelper) {
        this.database = database;
        this.customerSiteId = customerSiteId;
        this.contactAddressId = contactAddressId;
        this.activityId = activityId;
        this.application = application;
        this.latitude = latitude;
        this.longitude = longitude;
        this.row = row;
        this.dbHelper = dbHelper;
    }

    /**
     * Writes the confirmed fix (latitude, longitude) to the customer site customerSiteId, the
     * contact address contactAddressId and the activity activityId, marks them changed and closes
     * the database.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Each update runs on its own, so if a later one throws, earlier ones stay written and the
        // toast, marking and closing are skipped.
        database.execSQL("update CustomerSites \n" +
                "set Latitude = " + latitude + ", Longitude = " + longitude + " \n" +
                "where CustomerSiteId = ?", new Object[]{customerSiteId});
        database.execSQL("update ContactAddresses \n" +
                "set Latitude = " + latitude + " ,Longitude = " + longitude + " \n" +
                "where ContactAddressId = ?", new Object[]{contactAddressId});
        database.execSQL("update Activities \n" +
                "set Latitude = " + latitude + " ,Longitude = " + longitude + " \n" +
                "where ActivityId = ?", new Object[]{activityId});

        // The message goes through Localization before display.
        Toast.makeText(application, Localization.INSTANCE.translate("Η θέση ενημερώθηκε"), Toast.LENGTH_SHORT).show();
        LogCat.log(() -> "GPSUPDATE" + " new location saved: " + latitude + " " + longitude);

        //record status here
        RowColumnBrowser rowColumnBrowser = new RowColumnBrowser(row);
        // Marking uses the same open database, so it must come before the close calls below.
        RecordStatusHandler.markAsChanged("CustomerSites", rowColumnBrowser, database);
        RecordStatusHandler.markAsChanged("ContactAddresses", rowColumnBrowser, database);
        RecordStatusHandler.markAsChanged("Activities", rowColumnBrowser, database);
        // Closed last because every step above needs it open; the helper is closed right after.
        database.close();
        dbHelper.close();
    }
}
