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
 * Dialog click listener that holds its arguments and forwards them, with the dialog and the
 * clicked button, to EntitiesHandler when clicked.
 */
public final class UpdateGpsCoordinationClickListener implements DialogInterface.OnClickListener {
    public final SQLiteDatabase database;
    public final String text1;
    public final String text2;
    public final String text3;
    public final Application application;
    public final double coordinate1;
    public final double coordinate2;
    public final CursorRow row;
    public final MainDBHelper dbHelper;

    public UpdateGpsCoordinationClickListener(
            SQLiteDatabase database,
            String text1, String text2,
            String text3,
            Application application,
            double coordinate1,
            double coordinate2, CursorRow row,
            MainDBHelper dbHelper) {
        this.database = database;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.application = application;
        this.coordinate1 = coordinate1;
        this.coordinate2 = coordinate2;
        this.row = row;
        this.dbHelper = dbHelper;
    }

    /**
     * Writes the confirmed fix (coordinate1 latitude, coordinate2 longitude) to the customer site
     * text1, the contact address text2 and the activity text3, marks them changed and closes the
     * database.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        database.execSQL("update CustomerSites \n" +
                "set Latitude = " + coordinate1 + ", Longitude = " + coordinate2 + " \n" +
                "where CustomerSiteId = ?", new Object[]{text1});
        database.execSQL("update ContactAddresses \n" +
                "set Latitude = " + coordinate1 + " ,Longitude = " + coordinate2 + " \n" +
                "where ContactAddressId = ?", new Object[]{text2});
        database.execSQL("update Activities \n" +
                "set Latitude = " + coordinate1 + " ,Longitude = " + coordinate2 + " \n" +
                "where ActivityId = ?", new Object[]{text3});

        Toast.makeText(application, Localization.INSTANCE.translate("Η θέση ενημερώθηκε"), Toast.LENGTH_SHORT).show();
        LogCat.log(() -> "GPSUPDATE" + " new location saved: " + coordinate1 + " " + coordinate2);

        //record status here
        RowColumnBrowser rowColumnBrowser = new RowColumnBrowser(row);
        RecordStatusHandler.markAsChanged("CustomerSites", rowColumnBrowser, database);
        RecordStatusHandler.markAsChanged("ContactAddresses", rowColumnBrowser, database);
        RecordStatusHandler.markAsChanged("Activities", rowColumnBrowser, database);
        database.close();
        dbHelper.close();
    }
}
